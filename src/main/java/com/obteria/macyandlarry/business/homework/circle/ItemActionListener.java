/*
 * Callback contract shared by the homework-circle screen and the recommend-to-class-circle screen.
 * Every method has an empty default body, so each screen overrides only the results it needs and
 * drops the rest silently. HomeworkCirclePresenter calls methods from the first group, and its
 * share() uses onRequestStart, onRequestFinish, onRequestError and onShareSuccess.
 */
package com.obteria.macyandlarry.business.homework.circle;

import com.android.volley.VolleyError;
import com.obteria.macyandlarry.entity.TemplateContent;

import java.util.List;

/**
 * 作业圈操作结果。作业圈页面与推荐到班级圈页面各自只关心其中一部分，其余默认不处理
 */
public interface ItemActionListener {

    // ---- 作业圈 ----

    /** 开始加载 */
    default void onReloadRequested() {
    }

    /**
     * Receives the failures of most presenter actions, including failed uploads of comment
     * attachments.
     */
    default void onLoadError(VolleyError error) {
    }

    /** 一页加载完成，isEnd 为没有更多 */
    default void onLoadComplete(boolean isEnd) {
    }

    default void refreshTitle() {
    }

    /**
     * Called after a successful template fetch on a first load; after a failure, the next first
     * load retries.
     */
    default void onTemplatesLoaded(List<TemplateContent> templates) {
    }

    /** 批阅了选中的作业 */
    default void onCorrectDone(Boolean isStudent) {
    }

    /** 一键批阅完成 */
    default void onAllCorrected(boolean done) {
    }

    default void onReviewDone() {
    }

    default void onCommentSent() {
    }

    default void onCommentUpdated() {
    }

    default void onDeleted() {
    }

    default void onLikeUpdated() {
    }

    default void onExcellentSet() {
    }

    default void onExcellentCancelled() {
    }

    /** 列表数据已重读 */
    default void onAdapterRefresh() {
    }

    /** 作业状态已更新 */
    default void onRefreshed() {
    }

    default void onRecommended() {
    }

    // ---- 推荐到班级圈 ----

    default void onRequestStart() {
    }

    default void onRequestFinish() {
    }

    /**
     * Only error path of share; no onRequestFinish follows it.
     */
    default void onRequestError(VolleyError e) {
    }

    default void onShareSuccess() {
    }

    default void onDeleteSuccess() {
    }

    default void onPublishSuccess() {
    }

    default void onCheckResult(Boolean result) {
    }

    default void onEmptyData() {
    }

    default void onLoadMoreSuccess() {
    }

    default void onNoMoreData() {
    }

    default void onRefreshSuccess() {
    }

    default void onPraiseChanged(boolean result) {
    }

    default void onRevokeSuccess() {
    }

    default void onCollectChanged(boolean result) {
    }

    default void onReplySuccess() {
    }

    default void onCommentSuccess() {
    }
}
