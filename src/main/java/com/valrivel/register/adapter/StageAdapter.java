package com.valrivel.register.adapter;

/**
 * 学段列表. SchoolFragment only declares a field of this type (it never creates one), so it has no members.
 */
public class StageAdapter {
}
