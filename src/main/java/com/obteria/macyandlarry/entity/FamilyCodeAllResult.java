/*
 * Inherits BaseEntity's status, so isSuccess should be checked before reading data.
 */
package com.obteria.macyandlarry.entity;

import java.util.List;

/**
 * The family numbers of a student card: {"status":{"code":"1"},"data":[{order, parent_mobile,
 * remark}]}.
 */
public class FamilyCodeAllResult extends BaseEntity {
    private List<FamilyNumAllEntity> data;

    /**
     * Returns the stored list itself; changes made by callers affect this object.
     */
    public List<FamilyNumAllEntity> getData() {
        return data;
    }
}
