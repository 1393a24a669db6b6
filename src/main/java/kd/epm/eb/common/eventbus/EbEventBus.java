/*
 * Publishes events to one shared Guava event bus, whose registered listeners run on the posting
 * thread before post returns.
 */
package kd.epm.eb.common.eventbus;

import com.google.common.eventbus.EventBus;

import kd.epm.eb.business.bizrule.BaseDataChangeEventListener;

/**
 * 预算的事件总线：基础资料变更事件发布到此，由登记的监听器同步处理
 */
public class EbEventBus {

    /**
     * Holder idiom: class initialization builds the bus and registers its listener once, on the
     * first post.
     */
    private static class InnerClass {
        private static final EventBus BUS = new EventBus("epm-eb");

        static {
            BUS.register(BaseDataChangeEventListener.getInstance());
        }
    }

    public static void post(Object event) {
        InnerClass.BUS.post(event);
    }
}
