/*
 * Splits a collection into consecutive lists of at most batchSize elements and passes each to a
 * consumer.
 */
package kd.epm.eb.common.utils.base;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.function.Consumer;

/**
 * 分批处理
 */
public class BatchUtils {

    /** 按批大小依次处理集合元素 */
    public static <T> void batchConsume(Collection<T> items, int batchSize, Consumer<List<T>> consumer) {
        if (items == null || items.isEmpty()) {
            return;
        }
        // The first list is sized for small inputs so it never exceeds the item count.
        List<T> batch = new ArrayList<>(Math.min(batchSize, items.size()));
        for (T item : items) {
            batch.add(item);
            if (batch.size() == batchSize) {
                consumer.accept(batch);
                // A new list per batch lets the consumer keep the one it received.
                batch = new ArrayList<>(batchSize);
            }
        }
        // The leftover batch is shorter: 5 items in batches of 2 give 2, 2 and 1.
        if (!batch.isEmpty()) {
            consumer.accept(batch);
        }
    }
}
