/*
 * A school in the per-stage school lists; its isChecked flag drives its check in SchoolAdapter.
 */
package com.valrivel.register.entity;

import java.io.Serializable;

public class School implements Serializable {
    public String schoolId;
    public String schoolName;
    /**
     * StuStage code
     */
    public String stage;
    public boolean isChecked;
}
