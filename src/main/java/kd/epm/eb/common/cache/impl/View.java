package kd.epm.eb.common.cache.impl;

/**
 * 维度视图
 */
public class View extends AbstractView {
    private static final long serialVersionUID = 1L;

    private final Dimension dimension;

    public View(Dimension dimension, Long id, String number, String name) {
        super(id, number, name);
        this.dimension = dimension;
    }

    public Dimension getDimension() {
        return dimension;
    }
}
