/*
 * Reads and writes MessageTheme rows through the AppDatabase singleton and ORMLite query, update
 * and delete builders, each method building its own WHERE clause on columns such as message_id,
 * message_type, statu, is_read and is_marking. saveTheme works with the two deleteUnsubmitted
 * methods: older rows whose statu equals AppConfig.STATU_VALID are removed first, then the new
 * theme is inserted with that statu. listByType and listForViewer exclude rows with that statu,
 * while findByType and findByTypeAndMessage select only them. The list methods page by pageSize
 * and attach comments and likes from ThemeCommentDao and ThemeLikeDao, and most methods catch
 * exceptions, print them and return 0, -1, null, false or a partial list instead of throwing.
 */
package com.obteria.macyandlarry.database;

import android.content.Context;
import android.text.TextUtils;

import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.UpdateBuilder;
import com.j256.ormlite.stmt.Where;
import com.obteria.macyandlarry.UxinApplication;
import com.obteria.macyandlarry.config.AppConfig;
import com.obteria.macyandlarry.entity.HWContent;
import com.obteria.macyandlarry.entity.HWContentStatus;
import com.obteria.macyandlarry.entity.LeaveStatus;
import com.obteria.macyandlarry.entity.Message;
import com.obteria.macyandlarry.entity.MessageTheme;
import com.obteria.macyandlarry.entity.User;
import com.obteria.macyandlarry.util.ProcessUtil;
import com.obteria.macyandlarry.util.StringUtil;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class MessageThemeDao {
	
	/**
	 * Page length for listByType and listForViewer; each returns at most this many rows from its
	 * main paged query, starting at the caller's from offset.
	 */
	private int pageSize =10;
	//创建数据库管理类
	private AppDatabase dbManager;
	private User currentUser;
	/**
	 * Each new instance looks up the AppDatabase singleton and the current user from the
	 * application context; several methods below create fresh instances of this DAO, so these
	 * lookups run again on each such call.
	 */
	public MessageThemeDao(){
		dbManager = AppDatabase.getInstance(UxinApplication.getContext());
		currentUser = ProcessUtil.getUser(UxinApplication.getContext());
	}
	
	/**
	 * 获取某类消息的未读数据
	 *
	 * @param messageType
	 * @return
	 */
	public long countUnreadByType(Integer messageType) {
		String itemName = "is_read";
		// is_read 0 is what counts as unread; it is joined to the type by AND, so messageType 3
		// counts rows with is_read 0 and message_type 3.
		Object paramValue = 0;
		String itemName2 = "message_type";
		Object paramValue2 = messageType;
		AppDatabase dbMgr = AppDatabase.getInstance(UxinApplication.getContext());
		QueryBuilder<MessageTheme, String> queryBuilder = dbMgr.queryBuilder(MessageTheme.class);
		try {
			Where<MessageTheme, String> where = queryBuilder.where();
			where.eq(itemName, paramValue).
					and().
					eq(itemName2, paramValue2);
			return queryBuilder.countOf();
		} catch (SQLException e) {
			e.printStackTrace();
		}
		// A SQLException gives 0, so a failed query cannot be told apart from having no unread
		// rows.
		return 0;
	}
	
	/**
	 * 获取某类消息的未读数据
	 *
	 * @param messageType
	 * @return
	 */
	public long countUnreadByTypeAndMessage(Integer messageType, String messageId) {
		String itemName = "is_read";
		Object paramValue = 0;
		String itemName2 = "message_type";
		Object paramValue2 = messageType;
		String itemName3 = "message_id";
		Object paramValue3 = messageId;
		AppDatabase dbMgr = AppDatabase.getInstance(UxinApplication.getContext());
		QueryBuilder<MessageTheme, String> queryBuilder = dbMgr.queryBuilder(MessageTheme.class);
		try {
			// Three equality tests joined by AND: a row counts only when it is unread and matches
			// both the type and the message id.
			Where<MessageTheme, String> where = queryBuilder.where();
			where.eq(itemName, paramValue).
					and().
					eq(itemName2, paramValue2).
					and().
					eq(itemName3, paramValue3);
			return queryBuilder.countOf();
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return 0;
	}
	
	
	/***
	 * 获得Message记录数
	 * @param message_id
	 * @param is_marking
	 * @return
	 */
	public long countMarkingByMessage(String message_id, Integer is_marking) {
		String itemName = "message_id";
		Object paramValue = message_id;
		String itemName2 = "is_marking";
		Object paramValue2 = is_marking;
		AppDatabase dbMgr = AppDatabase.getInstance(UxinApplication.getContext());
		QueryBuilder<MessageTheme, String> queryBuilder = dbMgr.queryBuilder(MessageTheme.class);
		try {
			Where<MessageTheme, String> where = queryBuilder.where();
			where.eq(itemName, paramValue).
					and().
					eq(itemName2, paramValue2);
			return queryBuilder.countOf();
		} catch (SQLException e) {
			e.printStackTrace();
		}
		// Failure returns -1 here, not the 0 of the unread counts, so a caller can tell a failed
		// query from an empty count.
		return -1;
	}
	
	/***
	 * 获得Message记录数
	 * @param message_id
	 * @param is_marking
	 * @return
	 */
	public long countMarkingBySubmitters(String message_id, Integer is_marking,List submitter_ids) {
		String itemName = "message_id";
		Object paramValue = message_id;
		String itemName2 = "is_marking";
		Object paramValue2 = is_marking;
		
		String itemName3 = "submitter_id";
		List paramValue3 = submitter_ids;
		
		AppDatabase dbMgr = AppDatabase.getInstance(UxinApplication.getContext());
		QueryBuilder<MessageTheme, String> queryBuilder = dbMgr.queryBuilder(MessageTheme.class);
		try {
			Where<MessageTheme, String> where = queryBuilder.where();
			where.eq(itemName, paramValue);
			// With an empty submitter list the IN test is left out, so the count covers every
			// submitter of the message instead of none; a null list throws NullPointerException,
			// which the SQLException catch does not handle.
			if (submitter_ids.size()>0){
				where.and().
						in(itemName3,paramValue3);
			}
			where.and().
					eq(itemName2, paramValue2);
			return queryBuilder.countOf();
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return -1;
	}
	
	/**
	 * Matches the theme of this type and message whose statu equals STATU_VALID, the kind of row
	 * saveTheme writes; returns null when none matches or the query fails.
	 */
	public MessageTheme findByTypeAndMessage(int messageType, String message_id) {
		try {
			//声明查询条件
			QueryBuilder<MessageTheme, String> queryBuilder = AppDatabase.getInstance(UxinApplication.getContext()).getQueryBuilder(MessageTheme.class);
			Where<MessageTheme, String> where = queryBuilder.where();
			String itemName = "message_type";
			Object value = messageType;
			where.eq(itemName, value);
			where.and();
			String itemName2 = "message_id";
			Object value2 = message_id;
			where.eq(itemName2, value2);
			where.and();
			String itemName3 = "statu";
			Object value3 = AppConfig.STATU_VALID;
			where.eq(itemName3, value3);
			//执行查找
			MessageTheme result = (MessageTheme) AppDatabase.getInstance(UxinApplication.getContext()).queryObject(MessageTheme.class, queryBuilder);
			return result;
		} catch (Exception e1) {
			e1.printStackTrace();
		}
		return null;
	}
	
	/**
	 * Looks the theme up by its id and returns its message_id; an empty string comes back both
	 * when no theme exists and when loadById fails, because both give null.
	 */
	public String getMessageId(String is_theme_id){
		MessageTheme messageTheme1 = loadById(is_theme_id);
		if (messageTheme1!=null){
			return messageTheme1.message_id;
		}
		return "";
	}
	
	
	/**
	 * from is a row offset and is_post is compared with message_type, while rows whose statu
	 * equals STATU_VALID are left out; newest create_at first, so from 20 yields rows 21 to 30.
	 */
	public List<MessageTheme> listByType(int from,int is_post) {
		List<MessageTheme> list = new ArrayList<MessageTheme>();
		
		try {
			//声明查询条件
			QueryBuilder<MessageTheme, String> queryBuilder = AppDatabase.getInstance(UxinApplication.getContext()).getQueryBuilder(MessageTheme.class);
			Where<MessageTheme, String> where = queryBuilder.where();
			String itemName = "message_type";
			Object value = is_post;
			where.eq(itemName, value);
			where.and();
			String itemName3 = "statu";
			Object value3 = AppConfig.STATU_VALID;
			where.ne(itemName3, value3);
			//排序
			queryBuilder.orderBy("create_at", false);
			//分页
			queryBuilder.offset((long) from);
			queryBuilder.limit((long) pageSize);
			
			//执行查找
			List<MessageTheme> themes = AppDatabase.getInstance(UxinApplication.getContext()).queryList(MessageTheme.class, queryBuilder);
			//找到每个的commentlist
			for (MessageTheme theme:themes){
				ThemeCommentDao themeCommentDao = new ThemeCommentDao();
				theme.commentList = themeCommentDao.getCommentsByTheme(theme.id);
				
				ThemeLikeDao themeLikeDao = new ThemeLikeDao();
				theme.likeList = themeLikeDao.listNamedLikes(theme.id);
				list.add(theme);
			}
		} catch (Exception e1) {
			e1.printStackTrace();
		}
		return list;
	}
	
	/**
	 * Builds one page of themes for a message depending on the viewer's role, leaving out rows
	 * whose statu equals STATU_VALID in both branches, then drops themes whose sender has no real
	 * name and attaches comments and likes to the rest.
	 */
	public List<MessageTheme> listForViewer(String messageId,int from,String sets) {
		List<MessageTheme> list = new ArrayList<MessageTheme>();
		
		try {
			Context context = UxinApplication.getContext();
			//声明查询条件
			QueryBuilder<MessageTheme, String> queryBuilder = AppDatabase.getInstance(context).getQueryBuilder(MessageTheme.class);
			Where<MessageTheme, String> where = queryBuilder.where();
			User user = ProcessUtil.getUser(context);

			//重点人员名称
			List<String> friendUserIds = new FriendDao().getFriendUserIds(UxinApplication.getContext(),user);

			if (user.isTeacher()) {
				where.eq("message_id", messageId).and()
						.ne("statu", AppConfig.STATU_VALID);
				// The sets string is parsed only for this test and is passed unchanged to
				// getMemberIdsByGroups; a parsed value of 0 or less leaves the teacher's page
				// unfiltered by group.
				if (StringUtil.parseLong(sets) > 0) {
					where.and();
					List<String> member_ids = new FriendDao().getMemberIdsByGroups(UxinApplication.getContext(),sets);
					where.in("submitter_id", member_ids);
				}
			} else {
				//消息类型
				//过滤已经删除的
				where.eq("message_id", messageId).and()
						.ne("statu", AppConfig.STATU_VALID).and()
						.eq("is_excellent", 1).and()
						.notIn("sender_id",friendUserIds);
			}
			
			//排序
			queryBuilder.orderBy("create_at", false);
			//分页
			queryBuilder.offset((long) from);
			queryBuilder.limit((long) pageSize);
			
			//执行查找
			AppDatabase db = AppDatabase.getInstance(UxinApplication.getContext());
			List<MessageTheme> userThemes = db.queryList(MessageTheme.class, queryBuilder);

			// Non-teachers get a second, unpaged query for themes from senders in friendUserIds,
			// and this query has no is_excellent test.
			if (!user.isTeacher()) {
				QueryBuilder<MessageTheme, String> queryBuilder2 = AppDatabase.getInstance(context).getQueryBuilder(MessageTheme.class);
				queryBuilder2.where()
						//消息类型
						.eq("message_id", messageId)
						//过滤已经删除的
						.and().ne("statu", AppConfig.STATU_VALID)
						.and().
						in("sender_id",friendUserIds);
				List<MessageTheme> myThemes = db.queryList(MessageTheme.class, queryBuilder2);
				//自己的理论上只有一个
				if (myThemes.size() >0 && from == 0) {
					// The first theme whose sender is in friendUserIds goes at index 0 so it leads
					// the list. The second query has no paging, so this is done on the first page
					// only, which can hold pageSize + 1 themes.
					userThemes.add(0,myThemes.get(0));
				}
			}

			
			//找到每个的commentlist
			for (MessageTheme theme:userThemes){
				String paihanghang = theme.sender_id;
				
				//判断是不是待删除人员
				String realName = new FriendDao().getRealName2(context,paihanghang);
				
				// Themes are dropped here, after paging, so a page can hold fewer than pageSize
				// themes even when more rows exist further on.
				if (TextUtils.isEmpty(realName)){
					continue;
				}
				ThemeCommentDao themeCommentDao = new ThemeCommentDao();
				theme.commentList = themeCommentDao.getCommentsByTheme(theme.id);

				ThemeLikeDao themeLikeDao = new ThemeLikeDao();
				theme.likeList = themeLikeDao.listNamedLikes(theme.id);
				list.add(theme);
			}
		} catch (Exception e1) {
			e1.printStackTrace();
		}
		return list;
	}
	
	
	/**
	 * Sets is_read to 1 on themes of this type, then asks MessageDao to mark messages of the same
	 * type read; a SQLException while building the clause skips both steps.
	 */
	public void markTypeRead(int messageType) {
		RuntimeExceptionDao<MessageTheme, String> dao = AppDatabase.getInstance(UxinApplication.getContext()).getDao(MessageTheme.class);
		UpdateBuilder<MessageTheme, String> updateBuilder = dao.updateBuilder();
		try {
			Where<MessageTheme, String> where = updateBuilder.updateColumnValue("is_read", 1).where();
			where.eq("message_type", messageType);
			updateBuilder.setWhere(where);
			AppDatabase.getInstance(UxinApplication.getContext()).update(HWContent.class, updateBuilder);
			new MessageDao().markReadOfTypeWithContext(UxinApplication.getContext(),messageType);
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Writes the given is_read value to every theme whose id is in the array; the cast passes the
	 * array as varargs, giving one IN value per element.
	 */
	public void markReadByIds(String[] ids,int is_read) {
		RuntimeExceptionDao<MessageTheme, String> dao = AppDatabase.getInstance(UxinApplication.getContext()).getDao(MessageTheme.class);
		UpdateBuilder<MessageTheme, String> updateBuilder = dao.updateBuilder();
		try {
			Where<MessageTheme, String> where = updateBuilder.updateColumnValue("is_read", is_read).where();
			where.in("id", (Object[]) ids);
			updateBuilder.setWhere(where);
			AppDatabase.getInstance(UxinApplication.getContext()).update(MessageTheme.class, updateBuilder);
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	/**
	 * For message_type 9 only earlier rows of the same type and message are cleared; for any other
	 * type every such row of the type goes, so at most one remains per type. The new row then gets
	 * statu STATU_VALID, and true needs a positive insert count.
	 */
	public boolean saveTheme(MessageTheme message) {
		try {
			if (message.message_type==9){
				deleteUnsubmitted(message.message_type, message.message_id);
			}else{
				deleteUnsubmittedByType(message.message_type);
			}
			message.statu = AppConfig.STATU_VALID;
			int upore = AppDatabase.getInstance(UxinApplication.getContext()).insert(MessageTheme.class, message);
			if (upore > 0) {
				return true;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}


	/**
	 * message_id is compared with the id column. Status 3 sets is_release to 1 and leaves
	 * leave_status as it is; any other value goes into leave_status, so status 2 writes
	 * leave_status 2 on that one row.
	 */
	public boolean updateLeaveStatus(String message_id, int status) {
		UpdateBuilder<MessageTheme, String> updateBuilder = null;
		try {
			AppDatabase db = AppDatabase.getInstance(UxinApplication.getContext());
			RuntimeExceptionDao<MessageTheme, String> messageDao = db.getDao(MessageTheme.class);
			updateBuilder = messageDao.updateBuilder();
			if (3 == status) {
				updateBuilder.updateColumnValue("is_release", 1);
			} else {
				updateBuilder.updateColumnValue("leave_status", status);
			}
			Where<MessageTheme, String> where = updateBuilder.where();
			where.eq("id", message_id);
			updateBuilder.setWhere(where);
			int upore = db.update(MessageTheme.class, updateBuilder);
			if (upore > 0) {
				return true;
			}
		} catch (SQLException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}


	/**
	 * id is a theme id, loaded through a fresh DAO instance; when no theme is found neither the
	 * is_marking update nor the homework step runs.
	 */
	public boolean markMarkedWithNote(String id, String note) {
		try {
			MessageThemeDao messageThemeDao = new MessageThemeDao();
			MessageTheme theme = messageThemeDao.loadById(id);
			if (theme != null) {
				//点评
				theme.is_marking = 1;
				// With a note, the theme's homework is marked corrected too. This method returns
				// false on every path.
				messageThemeDao.updateTheme(theme);
			}
			if (theme != null && !TextUtils.isEmpty(note)) {
				//点评
				new HwContentDao().markCorrectedOnly(theme.message_id);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}


	/**
	 * Converts the messages and inserts them in one call; true only when the insert reports more
	 * than zero rows, and any exception gives false.
	 */
	public boolean insertMessages(List<Message> messages) {
		try {
			List<MessageTheme> list = convertMessages(messages);
			int i = AppDatabase.getInstance(UxinApplication.getContext()).insert(MessageTheme.class, list);
			if (i > 0) {
				return true;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}
	
	/***
	 * 获得Message记录数
	 * @param message_type
	 * @param message_id
	 * @return
	 */
	public long countByTypeAndMessage(Integer message_type, String message_id) {
		// Counts every theme of the type and message whatever its statu or is_read; failure gives
		// 0.
		String itemName = "message_type";
		Object paramValue = message_type;
		String itemName2 = "message_id";
		Object paramValue2 = message_id;
		AppDatabase dbMgr = AppDatabase.getInstance(UxinApplication.getContext());
		QueryBuilder<MessageTheme, String> queryBuilder = dbMgr.queryBuilder(MessageTheme.class);
		try {
			Where<MessageTheme, String> where = queryBuilder.where();
			where.eq(itemName, paramValue).
					and().
					eq(itemName2, paramValue2);
			return queryBuilder.countOf();
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return 0;
	}


	/**
	 * Returns the row of this type whose statu equals STATU_VALID, which saveTheme keeps after
	 * clearing older ones of the type, or null when none exists or the query fails.
	 */
	public MessageTheme findByType(int messageType) {
		try {
			//声明查询条件
			QueryBuilder<MessageTheme, String> queryBuilder = AppDatabase.getInstance(UxinApplication.getContext()).getQueryBuilder(MessageTheme.class);
			Where<MessageTheme, String> where = queryBuilder.where();
			String itemName = "message_type";
			Object value = messageType;
			where.eq(itemName, value);
			where.and();
			String itemName2 = "statu";
			Object value2 = AppConfig.STATU_VALID;
			where.eq(itemName2, value2);
			//执行查找
			MessageTheme result = (MessageTheme) AppDatabase.getInstance(UxinApplication.getContext()).queryObject(MessageTheme.class, queryBuilder);
			return result;
		} catch (Exception e1) {
			e1.printStackTrace();
		}
		return null;
	}

	/**
	 * Same query as loadById, an equality test on id, giving null on no match or failure.
	 */
	public MessageTheme findById(String id) {
		try {
			//声明查询条件
			QueryBuilder<MessageTheme, String> queryBuilder = AppDatabase.getInstance(UxinApplication.getContext()).getQueryBuilder(MessageTheme.class);
			Where<MessageTheme, String> where = queryBuilder.where();
			String itemName = "id";
			Object value = id;
			where.eq(itemName, value);

			//执行查找
			MessageTheme result = (MessageTheme) AppDatabase.getInstance(UxinApplication.getContext()).queryObject(MessageTheme.class, queryBuilder);
			return result;
		} catch (Exception e1) {
			e1.printStackTrace();
		}
		return null;
	}
	
	/**
	 * Returns every theme whose sender_id is in the list, or null on failure, where listByType and
	 * listForViewer would give an empty list.
	 */
	public List<MessageTheme> findBySenders(List senders)
	{
		try {
			//声明查询条件
			QueryBuilder<MessageTheme, String> queryBuilder = AppDatabase.getInstance(UxinApplication.getContext()).getQueryBuilder(MessageTheme.class);
			Where<MessageTheme, String> where = queryBuilder.where();
			where.in("sender_id", senders);
			//执行查找
			List<MessageTheme> result = AppDatabase.getInstance(UxinApplication.getContext()).queryList(MessageTheme.class, queryBuilder);
			return result;
		} catch (Exception e1) {
			e1.printStackTrace();
		}
		
		return null;
	}
	
	
	
	/**
	 * 清除之前没有提交的内容
	 *
	 * @param messageId
	 * @return
	 */
	public boolean deleteUnsubmitted(int message_type,String messageId) {
		// Removes rows with statu STATU_VALID for this type and message; true only when at least
		// one row went, so false also covers the case where there was nothing to remove.
		try {
			RuntimeExceptionDao<MessageTheme, String> dao = AppDatabase.getInstance(UxinApplication.getContext()).getDao(MessageTheme.class);
			DeleteBuilder<MessageTheme, String> deleteBuilder = dao.deleteBuilder();
			deleteBuilder.where()
					.eq("statu", AppConfig.STATU_VALID)
					.and().eq("message_id", messageId)
					.and().eq("message_type", message_type);
			int upore = AppDatabase.getInstance(UxinApplication.getContext()).delete(MessageTheme.class, deleteBuilder);
			if (upore > 0) {
				return true;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}
	
	/**
	 * 更新消息主题
	 *
	 * @param messageTheme
	 * @return
	 */
	public boolean updateTheme(MessageTheme messageTheme) {
		try {
			// The whole object is written back by its id; true only when at least one row was
			// updated, so a theme that was never stored gives false.
			int upore = AppDatabase.getInstance(UxinApplication.getContext()).update(MessageTheme.class, messageTheme);
			if (upore > 0) {
				return true;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}


	/**
	 * name is used as a theme id. Same rule as updateLeaveStatus, 3 sets is_release and other
	 * values set leave_status, but through a loaded object; a missing theme throws on the field
	 * write and gives false. updateTheme's result is not checked, so true only means no exception
	 * occurred.
	 */
	public boolean setLeaveStatus(String name, int i) {
		try {
			MessageTheme theme = loadById(name);
			if (3 == i) {
				theme.is_release = 1;
			} else {
				theme.leave_status = i;
			}
			updateTheme(theme);
			return true;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * Returns one theme for the message with no statu or type test, or null when none matches or
	 * the query fails.
	 */
	public MessageTheme findByMessageId(String messageId) {
		try {
			//声明查询条件
			QueryBuilder<MessageTheme, String> queryBuilder = AppDatabase.getInstance(UxinApplication.getContext()).getQueryBuilder(MessageTheme.class);
			Where<MessageTheme, String> where = queryBuilder.where();
			String itemName2 = "message_id";
			Object value2 = messageId;
			where.eq(itemName2, value2);
			//执行查找
			MessageTheme result = (MessageTheme) AppDatabase.getInstance(UxinApplication.getContext()).queryObject(MessageTheme.class, queryBuilder);
			return result;
		} catch (Exception e1) {
			e1.printStackTrace();
		}
		return null;
	}
	
	/***
	 * 删除某类型所有未提交的MessageTheme
	 * @return
	 */
	public boolean deleteUnsubmittedByType(int message_type) {
		try {
			RuntimeExceptionDao<MessageTheme, String> dao = AppDatabase.getInstance(UxinApplication.getContext()).getDao(MessageTheme.class);
			DeleteBuilder<MessageTheme, String> deleteBuilder = dao.deleteBuilder();
			// Unlike deleteUnsubmitted there is no message_id test, so rows with statu STATU_VALID
			// of this type are removed for all messages.
			deleteBuilder.where()
					.eq("statu", AppConfig.STATU_VALID)
					.and().eq("message_type",message_type);
			int upore = AppDatabase.getInstance(UxinApplication.getContext()).delete(MessageTheme.class, deleteBuilder);
			if (upore > 0) {
				return true;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	public boolean submitTheme(MessageTheme theme) {
		try {
			// The flag is set on the caller's object before the write, so it stays set even when
			// insertOrUpdate fails.
			theme.is_submit=1;

			int upore = AppDatabase.getInstance(UxinApplication.getContext()).insertOrUpdate(MessageTheme.class, theme);
			if (upore > 0) {
				return true;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	public boolean saveThemes(List<MessageTheme> themes) {
		try {
			int upore = 0;
			// An empty list counts as success without touching the database; a null list throws
			// here and gives false.
			if (themes.size() >0) {
				upore = AppDatabase.getInstance(UxinApplication.getContext()).insertOrUpdate(MessageTheme.class, themes);
			}else{
				return true;
			}
			if (upore > 0) {
				return true;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * Returns all themes of the message with no statu filter, or null on failure;
	 * markAllMarkingAndNotify and resetMarking loop over this result.
	 */
	public List<MessageTheme> listByMessageId(String message_id) {
		try {
			//声明查询条件
			QueryBuilder<MessageTheme, String> queryBuilder = AppDatabase.getInstance(UxinApplication.getContext()).getQueryBuilder(MessageTheme.class);
			Where<MessageTheme, String> where = queryBuilder.where();
			String itemName = "message_id";
			Object value = message_id;
			where.eq(itemName, value);
			
			//执行查找
			List<MessageTheme> result = AppDatabase.getInstance(UxinApplication.getContext()).queryList(MessageTheme.class, queryBuilder);
			return result;
		} catch (Exception e1) {
			e1.printStackTrace();
		}
		return null;
	}
	//判断是否超过数量
	public boolean isOverLimit(int messageType) {
		QueryBuilder<MessageTheme, String> postData = dbManager.queryBuilder(MessageTheme.class);
		try {
			// Counts every theme of the type, whatever its statu.
			postData.where().eq("message_type", messageType);
			long count = postData.countOf();
			return count > 50;
		} catch (SQLException e) {
			e.printStackTrace();
			// A failed count also reports over the limit, which makes trimIfOver run a trim.
			return true;
		}
	}
	
	
	public boolean markPostRead(MessageTheme message) {
		try {
			AppDatabase db = AppDatabase.getInstance(UxinApplication.getContext());
			RuntimeExceptionDao<MessageTheme, String> messageDao = db.getDao(MessageTheme.class);
			UpdateBuilder<MessageTheme, String> updateBuilder = messageDao.updateBuilder();
			// Only is_post_read and parent_id are written, in one UPDATE on the row with the
			// message's id; other fields changed on the object are not saved.
			updateBuilder.updateColumnValue("is_post_read", 1);
			updateBuilder.updateColumnValue("parent_id", message.parent_id);
			Where<MessageTheme, String> where = updateBuilder.where();
			where.eq("id", message.id);
			updateBuilder.setWhere(where);
			int upore = db.update(MessageTheme.class, updateBuilder);
			if (upore > 0) {
				return true;
			}
		} catch (SQLException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}
	
	/**
	 * Each entry's message_id is looked up as a theme id; entries with an empty id or no stored
	 * theme are skipped and do not affect the returned flag.
	 */
	public boolean updateReadStats(List<HWContentStatus.HwMsgsEntity> hwMsgs) {
		boolean is_success = true;
		try {
			for (HWContentStatus.HwMsgsEntity obj : hwMsgs) {
				if (TextUtils.isEmpty(obj.message_id)) {
					continue;
				}
				MessageTheme messageTheme = loadById(obj.message_id);
				if (messageTheme == null) {
					continue;
				}
				int read_num = obj.read_num;
				//总数
				int total_num = messageTheme.getTotal_num();
				//全部已读的情况
				if (total_num > 0 && total_num == read_num) {
					messageTheme.is_all_post_read = 1;
				}
				//未读数量
				messageTheme.no_read_num = read_num;
				//up_note是否批改
				if ("1".equals(obj.is_marking)) {
					messageTheme.is_post_read = 1;
				}
				// &= keeps the result false once any update fails while later entries are still
				// written; an exception ends the loop but leaves the flag as it was, so the method
				// can still return true.
				is_success &= updateTheme(messageTheme);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return is_success;
	}


	/**
	 * 根据消息类型删除消息
	 *
	 * @param type
	 */
	public void deleteByType(int type) {
		// Removes every theme of the type whatever its statu; comments and likes of those themes
		// are not deleted here, unlike in deleteById.
		RuntimeExceptionDao<MessageTheme, String> messageThemesDao = dbManager.getDao(MessageTheme.class);
		DeleteBuilder<MessageTheme, String> deleteBuilder = messageThemesDao.deleteBuilder();
		try {
			deleteBuilder.where().eq("message_type", type);
			dbManager.delete(MessageTheme.class, deleteBuilder);
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 点评所有
	 */
	public boolean markAllMarking(String message_id) {
		return markAllMarkingAndNotify(message_id);
	}

	/**
	 * 请假状态
	 *
	 * @param leaveStatuses
	 */
	public boolean applyLeaveStatuses(List<LeaveStatus> leaveStatuses) {
		// Each entry overwrites this flag, so only the last entry's result is returned and an
		// empty list gives false.
		boolean setStat = false;
		try {
			MessageThemeDao messageThemeDao = new MessageThemeDao();
			for (LeaveStatus leaveStatus : leaveStatuses) {
				setStat = setLeaveStatus(leaveStatus.message_id, leaveStatus.status);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return setStat;
	}
	
	
	/***
	 * 通过id找到一个对象
	 * @param id
	 * @return
	 */
	public MessageTheme loadById(String id) {
		try {
			//声明查询条件
			QueryBuilder<MessageTheme, String> queryBuilder = AppDatabase.getInstance(UxinApplication.getContext()).getQueryBuilder(MessageTheme.class);
			Where<MessageTheme, String> where = queryBuilder.where();
			String itemName2 = "id";
			Object value2 = id;
			where.eq(itemName2, value2);
			
			//执行查找
			MessageTheme result = (MessageTheme) AppDatabase.getInstance(UxinApplication.getContext()).queryObject(MessageTheme.class, queryBuilder);
			return result;
		} catch (Exception e1) {
			e1.printStackTrace();
		}
		return null;
	}
	
	
	//清理空间存储，不得超过50条
	public void trimOldByType(int messageType) {
		try {
			QueryBuilder<MessageTheme, String> messageThemesTime = dbManager.queryBuilder(MessageTheme.class);
			messageThemesTime.where().eq("message_type", messageType);
			// The subquery picks the create_at values of the 50 newest themes of this type, and
			// the delete removes themes of the type whose create_at is not among them. Rows
			// sharing a create_at with one of those 50 survive too, so more than 50 can remain.
			messageThemesTime.selectColumns("create_at").limit(50).orderBy("create_at", false);
			DeleteBuilder<MessageTheme, String> messageThemesDao = dbManager.getDao(MessageTheme.class).deleteBuilder();
			messageThemesDao.where()
					.notIn("create_at", messageThemesTime)
					.and().eq("message_type", messageType);
			dbManager.delete(MessageTheme.class, messageThemesDao);
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}


	/**
	 * Trims only when isOverLimit reports more than 50 rows of the type, and returns whether the
	 * trim ran.
	 */
	public boolean trimIfOver(int type) {
		if (isOverLimit(type)) {
			trimOldByType(type);
			return true;
		}
		return false;
	}

	/**
	 * Loads the theme through a fresh DAO, sets is_excellent to 1 and saves it; returns false on
	 * every path, and a missing theme ends in a caught exception.
	 */
	public boolean markExcellent(String id) {
		try {
			MessageThemeDao messageThemeDao = new MessageThemeDao();
			MessageTheme theme = messageThemeDao.loadById(id);
			theme.is_excellent = 1;
			messageThemeDao.updateTheme(theme);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}
	/**
	 * Same steps as markExcellent with is_excellent set to 0; false on every path.
	 */
	public boolean unmarkExcellent(String id) {
		try {
			MessageThemeDao messageThemeDao = new MessageThemeDao();
			MessageTheme theme = messageThemeDao.loadById(id);
			theme.is_excellent = 0;
			messageThemeDao.updateTheme(theme);
			return false;
		}catch (Exception e ){
			e.printStackTrace();
		}
		return false;
	}
	/**
	 * Same steps as markExcellent, applied to is_red_flower.
	 */
	public boolean markRedFlower(String id) {
		try {
			MessageThemeDao messageThemeDao = new MessageThemeDao();
			MessageTheme theme = messageThemeDao.loadById(id);
			theme.is_red_flower = 1;
			messageThemeDao.updateTheme(theme);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * Same steps as markExcellent with is_red_flower set to 0; false on every path.
	 */
	public boolean unmarkRedFlower(String id) {
		try {
			MessageThemeDao messageThemeDao = new MessageThemeDao();
			MessageTheme theme = messageThemeDao.loadById(id);
			theme.is_red_flower = 0;
			messageThemeDao.updateTheme(theme);
			return false;
		}catch (Exception e ){
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * 获得点评过的附件数
	 * @param message_id
	 * @return
	 */
	public long countMarkedByMessage(String message_id) {

		// Same count as countMarkingByMessage with is_marking fixed at 1, except that a failure
		// returns 0 rather than -1.
		String itemName = "message_id";
		Object paramValue = message_id;
		String itemName2 = "is_marking";
		Object paramValue2 = 1;


		AppDatabase dbMgr = AppDatabase.getInstance(UxinApplication.getContext());
		QueryBuilder<MessageTheme, String> queryBuilder = dbMgr.queryBuilder(MessageTheme.class);
		try {
			Where<MessageTheme, String> where = queryBuilder.where();
			where.eq(itemName, paramValue).
					and().
					eq(itemName2, paramValue2);
			return queryBuilder.countOf();
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return 0;
	}

	/**
	 * Sets is_marking to 1 on every theme of the message with one update per row, then marks the
	 * homework corrected through HwContentDao. If the listing gives null the loop throws inside
	 * the try and the homework step is skipped. Returns false on every path.
	 */
	public boolean markAllMarkingAndNotify(String message_id) {
		try {
			MessageThemeDao messageThemeDao = new MessageThemeDao();
			List<MessageTheme> themes = listByMessageId(message_id);
			for (MessageTheme theme : themes) {
				//点评
				theme.is_marking = 1;
				messageThemeDao.updateTheme(theme);
			}
			//点评
			new HwContentDao().markCorrectedOnly(message_id);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}


	/**
	 * Same row updates as markAllMarkingAndNotify, but markCorrected is called instead of
	 * markCorrectedOnly, and before the rows are updated; returns false on every path.
	 */
	public boolean resetMarking(String message_id) {
		try {
			//点评标识
			MessageThemeDao messageThemeDao = new MessageThemeDao();
			new HwContentDao().markCorrected(message_id);

			List<MessageTheme> themes = listByMessageId(message_id);
			for (MessageTheme theme : themes) {
				theme.is_marking = 1;
				messageThemeDao.updateTheme(theme);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * Passing a null note skips the homework step in markMarkedWithNote, so only the theme's
	 * is_marking changes.
	 */
	public boolean markMarkingNoNote(String message_id) {
		return markMarkedWithNote(message_id, null);
	}

	public void markReadByMessage(String message_id) {
		// Sets is_read to 1 on themes of this message, with the same single-update approach as
		// markTypeRead but no MessageDao step.
		RuntimeExceptionDao<MessageTheme, String> dao = AppDatabase.getInstance(UxinApplication.getContext()).getDao(MessageTheme.class);
		UpdateBuilder<MessageTheme, String> updateBuilder = dao.updateBuilder();
		try {
			Where<MessageTheme, String> where = updateBuilder.updateColumnValue("is_read", 1).where();
			where.eq("message_id", message_id);
			updateBuilder.setWhere(where);
			AppDatabase.getInstance(UxinApplication.getContext()).update(HWContent.class, updateBuilder);
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 根据id删除消息
	 * @param theme_id
	 * @return
	 */
	public boolean deleteById(String theme_id) {
		try {
			//声明删除条件
			RuntimeExceptionDao<MessageTheme, String> dao = AppDatabase.getInstance(UxinApplication.getContext()).getDao(MessageTheme.class);
			DeleteBuilder<MessageTheme, String> deleteBuilder = dao.deleteBuilder();
			deleteBuilder.where().eq("id", theme_id);
			// Comments and likes are removed before the theme row, each by its own DAO call, so if
			// a later step throws, the theme can remain without them; true only when the theme row
			// itself was deleted.
			new ThemeCommentDao().deleteByThemeId(theme_id);
			new ThemeLikeDao().deleteByThemeId(theme_id);
			int upore = AppDatabase.getInstance(UxinApplication.getContext()).delete(MessageTheme.class, deleteBuilder);

			if (upore > 0) {
				return true;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	//消息转换尚未实现，始终返回 null
	private List<MessageTheme> convertMessages(List<Message> messages) {
		try {

			for (Message message : messages) {
				MessageTheme theme = new MessageTheme();
				String content = message.getContent();
				System.out.println("此处需根据发送消息的类型解析成 MessageTheme");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
}
