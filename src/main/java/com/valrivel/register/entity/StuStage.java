/*
 * The three study stages, each with a code string and a Chinese name. Lookups between code and
 * name scan all stages in turn.
 */
package com.valrivel.register.entity;

/**
 * 学段
 */
public enum StuStage {
    /**
     * Declaration order is the row order of the stage list in ChoseStageActivity.
     */
    PRIMARY("1", "小学"), JUNIOR("2", "初中"), SENIOR("3", "高中");

    private final String code;
    private final String name;

    StuStage(String code, String name) {
        this.code = code;
        this.name = name;
    }

    public String getCode() {
        return code;
    }

    public String getName() {
        return name;
    }

    /**
     * "" for an unknown name
     */
    public static String getCodeByName(String name) {
        for (StuStage stage : values()) {
            // Exact match, so getCodeByName("初中") gives "2", and a null name matches nothing
            // because equals(null) is false.
            if (stage.name.equals(name)) {
                return stage.code;
            }
        }
        return "";
    }

    /**
     * "" for an unknown code
     */
    public static String getNameByCode(String code) {
        for (StuStage stage : values()) {
            // Exact match, so getNameByCode("3") gives "高中", and a null code falls through to "".
            if (stage.code.equals(code)) {
                return stage.name;
            }
        }
        return "";
    }
}
