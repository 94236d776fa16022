/*
 * Base class for the runnable programs. Each subclass registers parameter specs with
 * addDefaultParameter, and both the GUI and the command-line entry read them through
 * getDefaultParameter. run walks that list in registration order, stops with a message on standard
 * error if a required name is absent from the AppParameter, and hands every non-required name and
 * its default to putOfNULL. Only when the whole list passes does it call the subclass's runImpl.
 */
package p2download;

import java.util.ArrayList;
import java.util.List;

/**
 * 程序基类
 */
public abstract class AbstractApp {
    /**
     * The list is returned directly, not copied. Registration order sets the row order of the GUI
     * tab and the order in which run checks parameters.
     */
    private  List<Parameter> defaultParameter = new ArrayList<>();

    /**
     * 程序名
     */
    public abstract String getAppName();

    /**
     * 程序描述
     */
    public abstract String getDescription();

    /**
     * 程序默认参数
     */
    public List<Parameter> getDefaultParameter() {
        return defaultParameter;
    }

    protected void addDefaultParameter(String name,String defaultValue,String description,boolean required){
        defaultParameter.add(new Parameter(name,defaultValue,description,required));
    }

    /**
     * 程序运行入口函数：校验必需参数并补全默认值后调用 runImpl
     */
    public void run(AppParameter appParameter) {
        for (Parameter parameter : getDefaultParameter()) {
            if (parameter.isRequired()) {
                if (!appParameter.containsKey(parameter.getName())) {
                    System.err.println("缺少必须的参数：" + parameter.getName() + " （" + parameter.getDescription() + "）");
                    // Returning here skips runImpl entirely. putOfNULL calls already made for
                    // optional parameters listed earlier stay in the AppParameter.
                    return;
                }
            }else{
                appParameter.putOfNULL(parameter.getName(),parameter.getDefaultValue());
            }
        }
        runImpl(appParameter);
    }

    protected abstract void runImpl(AppParameter appParameter);
}
