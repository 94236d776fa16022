/*
 * One mapping rule: a filter text and the output template used when the filter matches.
 */
package p2download.vo;

/**
 * artifacts 文件 mappings 中的一条规则
 */
public class RuleVo {
    private String filter;
    private String output;

    public RuleVo(String filter, String output) {
        this.filter = filter;
        this.output = output;
    }

    public String getFilter() {
        return filter;
    }

    public String getOutput() {
        return output;
    }
}
