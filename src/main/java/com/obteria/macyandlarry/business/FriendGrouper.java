/*
 * Sorts friends by role in a single pass into separate buckets and then joins the buckets, so each
 * role keeps the input order.
 */
package com.obteria.macyandlarry.business;

import com.obteria.macyandlarry.entity.Friend;

import java.util.ArrayList;
import java.util.List;

/**
 * Orders the accounts linked to one sign-in (teacher, then parent, then student, then the rest,
 * each in the given order) and keeps one entry per user id.
 */
public class FriendGrouper {

    public List<Friend> group(List<Friend> friends) {
        if (friends == null) {
            // Null input gives null, not an empty list.
            return null;
        }
        List<Friend> teachers = new ArrayList<Friend>();
        List<Friend> parents = new ArrayList<Friend>();
        List<Friend> students = new ArrayList<Friend>();
        List<Friend> others = new ArrayList<Friend>();
        List<String> seen = new ArrayList<String>();
        for (Friend friend : friends) {
            // Null entries are dropped, and only the first friend with a given user id is kept,
            // even if a later one has another role. For example, [A parent, B teacher, A teacher]
            // gives [B, A] with A kept as parent. A null user id is tracked like any other id.
            if (friend == null || seen.contains(friend.getUserId())) {
                continue;
            }
            seen.add(friend.getUserId());
            // The role checks run in this order, so a friend that is both teacher and parent lands
            // among the teachers.
            if (friend.isTeacher()) {
                teachers.add(friend);
            } else if (friend.isParent()) {
                parents.add(friend);
            } else if (friend.isStudent()) {
                students.add(friend);
            } else {
                others.add(friend);
            }
        }
        List<Friend> grouped = new ArrayList<Friend>(teachers);
        grouped.addAll(parents);
        grouped.addAll(students);
        grouped.addAll(others);
        return grouped;
    }
}
