/*
 * Maps an artifact to its relative path using the repository's rules. Rules are tried in list
 * order, and the first whose filter terms all hold supplies the output template. Its placeholders
 * are then filled from the artifact.
 */
package p2download.vo;

import cn.hutool.log.Log;
import cn.hutool.log.LogFactory;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * artifacts 文件的 mappings：按顺序第一条匹配的规则给出 artifact 的路径
 */
public class MappingVo {
    private static final Log log = LogFactory.get();
    /**
     * 过滤条件中的 (key=value)
     */
    private static final Pattern TERM = Pattern.compile("\\(([^()&|!=]+)=([^()]*)\\)");

    private List<RuleVo> rules = new ArrayList<>();

    public List<RuleVo> getRules() {
        return rules;
    }

    /**
     * 没有规则匹配时返回 null
     */
    public String getTargetUrl(ArtifactVO artifact) {
        for (RuleVo rule : rules) {
            if (matches(rule.getFilter(), artifact)) {
                // Example: template "${repoUrl}/plugins/${id}_${version}.jar" with id a and
                // version 1.0.0 gives "plugins/a_1.0.0.jar". Dropping the repoUrl prefix leaves a
                // path relative to the repository root, which is what targetPath expects.
                return rule.getOutput().replace("${repoUrl}/", "")
                        .replace("${id}", artifact.getId())
                        .replace("${version}", artifact.getVersion())
                        .replace("${classifier}", artifact.getClassifier());
            }
        }
        log.warn("没有匹配的规则：{} {} {}", artifact.getClassifier(), artifact.getId(), artifact.getVersion());
        return null;
    }

    private boolean matches(String filter, ArtifactVO artifact) {
        // Only the (key=value) terms are read, and every one must hold. So a filter with several
        // terms needs all of them, and a filter with no terms matches any artifact.
        Matcher matcher = TERM.matcher(filter);
        while (matcher.find()) {
            String key = matcher.group(1).trim();
            // Both sides are trimmed: "(classifier = osgi.bundle)" gives key classifier and value
            // osgi.bundle.
            String value = matcher.group(2).trim();
            String actual;
            if ("classifier".equals(key)) {
                actual = artifact.getClassifier();
            } else if ("id".equals(key)) {
                actual = artifact.getId();
            } else if ("version".equals(key)) {
                actual = artifact.getVersion();
            } else {
                // Any other key is looked up in the artifact's properties. A missing property
                // gives null, which never equals the value, so the rule does not match.
                actual = artifact.getProperty().get(key);
            }
            if (!value.equals(actual)) {
                return false;
            }
        }
        return true;
    }
}
