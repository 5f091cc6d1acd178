/*
 * Presenter for the homework circle. Each action wraps a blocking HomeworkCircleModel call in a
 * Callable and runs it through BaseBusiness.runAsync, then applies the result to in-memory lists
 * and the ItemActionListener on the main thread. Loading pages a CircleListWapper by offset, syncs
 * from the server only for the first page, and fetches comment templates once per presenter. Most
 * actions report failures through onLoadError via the run helper; loadClassThemes and share use
 * their own error handlers so the screen can also end its loading or request state.
 */
package com.obteria.macyandlarry.business.homework.circle;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.obteria.macyandlarry.business.HWCache;
import com.obteria.macyandlarry.business.base.BaseBusiness;
import com.obteria.macyandlarry.entity.AttachDescription;
import com.obteria.macyandlarry.entity.CircleListWapper;
import com.obteria.macyandlarry.entity.MessageTheme;
import com.obteria.macyandlarry.entity.TemplateContent;
import com.obteria.macyandlarry.entity.ThemeComment;
import com.obteria.macyandlarry.entity.ThemeLike;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import rx.Subscription;
import rx.functions.Action1;

/**
 * 作业圈：加载提交的作业，评论、点赞、批阅、评优及推荐到班级圈
 */
public class HomeworkCirclePresenter extends BaseBusiness {
    private final HomeworkCircleModel model;
    private final ItemActionListener listener;
    /**
     * Set before the template request starts so repeated first loads don't fetch again, and reset
     * on error so the next first load retries.
     */
    private boolean templatesLoaded;

    public HomeworkCirclePresenter(HomeworkCircleModel model, ItemActionListener listener) {
        super(model, listener);
        this.model = model;
        this.listener = listener;
    }

    /**
     * 在后台执行 task，结果在主线程交给 onResult，出错时交给 onLoadError
     */
    private <T> Subscription run(Callable<T> task, Action1<T> onResult) {
        // Shared error path for most actions; every caller in this class ignores the returned
        // Subscription.
        return runAsync(task, onResult, new Action1<VolleyError>() {
            @Override
            public void call(VolleyError error) {
                listener.onLoadError(error);
            }
        });
    }

    /**
     * isLoadFirst 时先从服务器同步并从第一页加载（清空原列表），否则加载下一页
     */
    public Subscription loadClassThemes(final boolean isLoadFirst, final String msgId, final String classId, final CircleListWapper<MessageTheme> wrapper) {
        // Notifies the screen before any work starts, for both the first page and later pages.
        listener.onReloadRequested();
        if (isLoadFirst && !templatesLoaded) {
            templatesLoaded = true;
            // The template request runs beside the page load, and its Subscription isn't returned,
            // so cancelling the returned Subscription doesn't stop it.
            runAsync(new Callable<List<TemplateContent>>() {
                @Override
                public List<TemplateContent> call() throws Exception {
                    return model.loadTemplates();
                }
            }, new Action1<List<TemplateContent>>() {
                @Override
                public void call(List<TemplateContent> templates) {
                    listener.onTemplatesLoaded(templates);
                }
            }, new Action1<VolleyError>() {
                @Override
                public void call(VolleyError error) {
                    templatesLoaded = false;
                }
            });
        }
        // The offset is taken now, on the calling thread, from the items already shown: with 20
        // items the next page starts at 20, while a first load always starts at 0.
        final int offset = isLoadFirst ? 0 : wrapper.items.size();
        return runAsync(new Callable<List<MessageTheme>>() {
            @Override
            public List<MessageTheme> call() throws Exception {
                if (isLoadFirst) {
                    // Only the first page syncs from the server; later pages read the local rows
                    // that sync already saved.
                    model.syncThemes(msgId);
                }
                return model.loadThemes(msgId, offset, classId);
            }
        }, new Action1<List<MessageTheme>>() {
            @Override
            public void call(List<MessageTheme> page) {
                if (isLoadFirst) {
                    // Clearing happens in the result callback rather than before loading, so the
                    // old list stays visible until the new first page arrives.
                    wrapper.items.clear();
                }
                // A page shorter than PAGE_SIZE ends the list: 7 items set isEnd true, while
                // exactly 10 leave room for another, possibly empty, page.
                wrapper.isEnd = page.size() < HomeworkCircleModel.PAGE_SIZE;
                wrapper.addOldData(page);
                listener.refreshTitle();
                listener.onLoadComplete(wrapper.isEnd);
            }
        }, new Action1<VolleyError>() {
            @Override
            public void call(VolleyError error) {
                // Reports the error, then ends loading with isEnd false, so the screen still
                // allows loading more.
                listener.onLoadError(error);
                listener.onLoadComplete(false);
            }
        });
    }

    /** 更新作业本身的提交、批阅状态 */
    public void refreshMessage(final String msgId) {
        // The Boolean result is only a placeholder; reaching the result callback is what signals
        // success.
        run(new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                model.refreshMessage(msgId);
                return true;
            }
        }, new Action1<Boolean>() {
            @Override
            public void call(Boolean ok) {
                listener.onRefreshed();
            }
        });
    }

    /** 刷新列表显示 */
    public void refresh() {
        listener.onAdapterRefresh();
    }

    /** 评论或回复；语音附件先上传 */
    public void addComment(final MessageTheme theme, final ThemeComment comment) {
        // A null attachment list is replaced by an empty one so the upload callback still runs;
        // the comment is sent only after every upload has succeeded.
        final List<AttachDescription> attachs = comment.getAttach_list();
        HWCache.uploadAll(attachs == null ? new ArrayList<AttachDescription>() : attachs, new Runnable() {
            @Override
            public void run() {
                if (attachs != null) {
                    comment.setAttach_list(attachs);
                }
                // The call is qualified because, inside the Runnable, a plain run(...) would
                // resolve to Runnable.run rather than the presenter helper.
                HomeworkCirclePresenter.this.run(new Callable<ThemeComment>() {
                    @Override
                    public ThemeComment call() throws Exception {
                        return model.addComment(comment);
                    }
                }, new Action1<ThemeComment>() {
                    @Override
                    public void call(ThemeComment result) {
                        // Appends the saved comment, either the server copy or the input, to the
                        // theme in memory, so the screen updates without a reload.
                        theme.commentList.add(result);
                        listener.onCommentSent();
                    }
                });
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // An upload failure ends here and the comment is never sent.
                listener.onLoadError(error);
            }
        });
    }

    public void deleteComment(final MessageTheme theme, final ThemeComment comment) {
        run(new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                model.deleteComment(comment);
                return true;
            }
        }, new Action1<Boolean>() {
            @Override
            public void call(Boolean ok) {
                // The in-memory list changes only after both the server deletion and the local
                // deletion have succeeded.
                theme.removeComment(comment);
                listener.onCommentUpdated();
                listener.onDeleted();
            }
        });
    }

    public void addLike(final MessageTheme theme, final ThemeLike like) {
        run(new Callable<ThemeLike>() {
            @Override
            public ThemeLike call() throws Exception {
                return model.addLike(like);
            }
        }, new Action1<ThemeLike>() {
            @Override
            public void call(ThemeLike result) {
                // Appends the saved like, server copy or input, to the theme in memory before
                // notifying the screen.
                theme.likeList.add(result);
                listener.onLikeUpdated();
            }
        });
    }

    public void cancelLike(final MessageTheme theme, final ThemeLike like) {
        run(new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                model.cancelLike(like);
                return true;
            }
        }, new Action1<Boolean>() {
            @Override
            public void call(Boolean ok) {
                // Walks backwards so that removing by index skips nothing; every like with the
                // same non-null digid is removed, and a null digid removes none.
                for (int i = theme.likeList.size() - 1; i >= 0; i--) {
                    if (like.digid != null && like.digid.equals(theme.likeList.get(i).digid)) {
                        theme.likeList.remove(i);
                    }
                }
                listener.onLikeUpdated();
            }
        });
    }

    /** 批阅选中的作业 */
    public void correctThemes(final List<MessageTheme> themes) {
        // An empty or null selection does nothing and triggers no callback.
        if (themes == null || themes.isEmpty()) {
            return;
        }
        run(new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                // The homework id comes from the first selected submission, so all selected
                // submissions are treated as belonging to that one homework.
                model.correct(themes.get(0).message_id, themes);
                return true;
            }
        }, new Action1<Boolean>() {
            @Override
            public void call(Boolean ok) {
                listener.onCorrectDone(false);
            }
        });
    }

    /** 一键批阅作业 msgId 的全部提交 */
    public void correctAll(final String msgId, final CircleListWapper<MessageTheme> wrapper) {
        run(new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                // A null list tells the model to mark every submission of msgId at once.
                model.correct(msgId, null);
                return true;
            }
        }, new Action1<Boolean>() {
            @Override
            public void call(Boolean ok) {
                wrapper.update();
                listener.onAllCorrected(true);
            }
        });
    }

    public void setExcellent(final MessageTheme theme) {
        run(new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                // On success the model sets theme.is_excellent in place, so the shown item already
                // reflects it when onExcellentSet fires.
                model.setExcellent(theme, true);
                return true;
            }
        }, new Action1<Boolean>() {
            @Override
            public void call(Boolean ok) {
                listener.onExcellentSet();
            }
        });
    }

    public void cancelExcellent(final MessageTheme theme) {
        run(new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                model.setExcellent(theme, false);
                return true;
            }
        }, new Action1<Boolean>() {
            @Override
            public void call(Boolean ok) {
                listener.onExcellentCancelled();
            }
        });
    }

    /** 推荐到班级圈，content 为推荐语 */
    public void share(final MessageTheme theme, final String content) {
        // Reports through the recommend screen's request callbacks instead of onLoadError;
        // onRequestFinish runs only on success, so on failure onRequestError is the only callback.
        listener.onRequestStart();
        runAsync(new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                model.share(theme, content);
                return true;
            }
        }, new Action1<Boolean>() {
            @Override
            public void call(Boolean ok) {
                listener.onRequestFinish();
                listener.onShareSuccess();
            }
        }, new Action1<VolleyError>() {
            @Override
            public void call(VolleyError error) {
                listener.onRequestError(error);
            }
        });
    }
}
