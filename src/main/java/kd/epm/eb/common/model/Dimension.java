/*
 * Control dimension tied to a model: the base cached identity plus a member list that add fills in
 * place and the getter returns live.
 */
package kd.epm.eb.common.model;

import java.util.ArrayList;
import java.util.List;

import kd.epm.eb.common.cache.impl.BaseCache;

/**
 * 控制用的维度：体系、编码、名称
 */
public class Dimension extends BaseCache {
    private static final long serialVersionUID = 1L;
    private final Long modelId;
    private final List<Member> members = new ArrayList<>();

    public Dimension(Long modelId, Long id, String number, String name) {
        super(id, number, name);
        this.modelId = modelId;
    }

    public Dimension() {
        // Uses 0 for the model and the id and null for the number and the name, so the public
        // setNumber is left to fill in the number.
        this(0L, 0L, null, null);
    }

    @Override
    public void setNumber(String number) {
        super.setNumber(number);
    }

    public Long getModelId() {
        return modelId;
    }

    public void add(Member member) {
        members.add(member);
    }

    public List<Member> getMembers() {
        return members;
    }
}
