/*
 * One artifact entry, identified by classifier, id and version. Extra properties go into the live
 * map returned by getProperty. targetPath is filled once a mapping rule matches; while it stays
 * null, AbstratParser does not queue the artifact.
 */
package p2download.vo;

import java.util.HashMap;
import java.util.Map;

/**
 * artifacts 文件中的一个 artifact
 */
public class ArtifactVO {
    private String classifier;
    private String id;
    private String version;
    private Map<String, String> property = new HashMap<>();
    /**
     * 相对仓库根的路径，如 plugins/a_1.0.0.jar
     */
    private String targetPath;

    public ArtifactVO(String classifier, String id, String version) {
        this.classifier = classifier;
        this.id = id;
        this.version = version;
    }

    public String getClassifier() {
        return classifier;
    }

    public String getId() {
        return id;
    }

    public String getVersion() {
        return version;
    }

    public Map<String, String> getProperty() {
        return property;
    }

    public String getTargetPath() {
        return targetPath;
    }

    public void setTargetPath(String targetPath) {
        this.targetPath = targetPath;
    }
}
