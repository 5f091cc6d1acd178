/*
 * Read-only summary with getters only. Values come from parsing and are null or 0 when absent.
 */
package com.obteria.macyandlarry.entity;

/**
 * The latest online homework of a teacher, with its submission figures.
 */
public class HWOnlineNewContent {
    private String homeworkName;
    private int numsubmitted;
    /**
     * Can be 0, so any ratio of numsubmitted to tnumpublished needs a zero check first.
     */
    private int tnumpublished;
    /** Average time spent, in seconds. */
    private int avgDuration;

    public String getHomeworkName() {
        return homeworkName;
    }

    public int getNumsubmitted() {
        return numsubmitted;
    }

    public int getTnumpublished() {
        return tnumpublished;
    }

    public int getAvgDuration() {
        return avgDuration;
    }
}
