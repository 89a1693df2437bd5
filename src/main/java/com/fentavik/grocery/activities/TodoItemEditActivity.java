package com.fentavik.grocery.activities;

import com.fentavik.grocery.entities.TodoItemEntity;

public class TodoItemEditActivity extends EditActivity<TodoItemEntity> {

    public boolean isNewStyle() {
        return true;
    }
    
    @Override
    public String getHelpLinkText() {
        return "todo";
    }
}
