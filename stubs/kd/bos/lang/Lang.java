// Stand-in for the host platform's language: the current request's language.
package kd.bos.lang;

import kd.bos.context.RequestContext;

public enum Lang {
    zh_CN, en_US, zh_TW;

    public static Lang get() {
        return Lang.valueOf(RequestContext.get().getLang());
    }
}
