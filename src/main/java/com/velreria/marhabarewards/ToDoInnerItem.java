package com.velreria.marhabarewards;

/**
 * One item of a shopping list: its name, its list's id, its own id and its done value ("true" or
 * "false").
 */
public class ToDoInnerItem {

    private String name, parentId, id, done;

    public ToDoInnerItem(String name, String parentId, String id, String done) {
        this.name = name;
        this.parentId = parentId;
        this.id = id;
        this.done = done;
    }

    public String getName() {
        return name;
    }

    /**
     * Returns the id of the list this item belongs to, not any text of the item.
     */
    public String getItemText() {
        return parentId;
    }

    public String getId() {
        return id;
    }

    public String getDone() {
        return done;
    }
}
