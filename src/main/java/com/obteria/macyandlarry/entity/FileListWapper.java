/*
 * Holds a file list together with a selected subset for multi-select. selectAll replaces the
 * selection with every current item or empties it, selectOne adds or removes a single item, and
 * clear empties both lists.
 */
package com.obteria.macyandlarry.entity;

import java.util.ArrayList;
import java.util.List;

/** 
 * 文件列表信息封装
 */
public class FileListWapper<T extends IFile>{
    public boolean isEnd;
    public List<T> items = new ArrayList<T>();
    
    public boolean isAllSelected = false;
    
    public List<T> selectItems = new ArrayList<T>();
    
    /**
     * isAllSelected is set only here, not by selectOne.
     */
    public void selectAll(boolean select) {
	selectItems.clear();
	if(select){
	    selectItems.addAll(items);
	}
	isAllSelected = select;
    }
    
    /**
     * Items are added without a duplicate check, so selecting an item twice stores it twice.
     */
    public void selectOne(boolean select, T item) {
	if(select) {
	    selectItems.add(item);
	} else {
	    selectItems.remove(item);
	}
    }
    
    /**
     * 增加老的数据
     */
    public void addOldData(List<T> old){
	if(old!=null)
	    items.addAll(old);
    }
    
    /**
     * 检查服务器是否没内容了
     */
    public boolean checkEnd(){
	return !hasContent();
    }
    
    /**
     * 检查是否有内容
     */
    public boolean hasContent(){
	return items != null && !items.isEmpty();
    }
    
    
    /**
     * The isAllSelected flag keeps its value.
     */
    public void clear() {
	items.clear();
	selectItems.clear();
	
    }
}
