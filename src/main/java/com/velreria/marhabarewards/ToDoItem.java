/*
 * Holds one shopping list for the grid. Its six item slots live in two parallel arrays of fixed
 * length six. Index i of subtasksDone is the done value of index i of subtasks. The twelve
 * numbered getters each read one fixed index, so a list with fewer items just has null in its
 * unused slots. getName and getTitle both return the list's name. getItemText returns the label
 * passed in, not any item text.
 */
package com.velreria.marhabarewards;

/**
 * One shopping list as the grid shows it: its name, id and date, the label loadTodos passes, and
 * its first six items with their done values ("true", "false" or null).
 */
public class ToDoItem {

    private String name, id, date, label;
    private String[] subtasks, subtasksDone;

    public ToDoItem(String name, String id, String date, String label,
                    String subtaskOne, String subtaskTwo, String subtaskThree, String subtaskFour, String subtaskFive, String subtaskSix,
                    String subtaskOneDone, String subtaskTwoDone, String subtaskThreeDone, String subtaskFourDone, String subtaskFiveDone, String subtaskSixDone) {
        this.name = name;
        this.id = id;
        this.date = date;
        this.label = label;
        // Both arrays are always six long, so every getter below stays in bounds even when slots
        // are null.
        this.subtasks = new String[]{subtaskOne, subtaskTwo, subtaskThree, subtaskFour, subtaskFive, subtaskSix};
        // Same order as the names above; a done value only has meaning next to the item at the
        // same index.
        this.subtasksDone = new String[]{subtaskOneDone, subtaskTwoDone, subtaskThreeDone, subtaskFourDone, subtaskFiveDone, subtaskSixDone};
    }

    public String getName() {
        return name;
    }

    /**
     * Same value as getName.
     */
    public String getTitle() {
        return name;
    }

    public String getId() {
        return id;
    }

    public String getDate() {
        return date;
    }

    /**
     * Returns the label, not an item.
     */
    public String getItemText() {
        return label;
    }

    public String getSubtaskOne() {
        return subtasks[0];
    }

    public String getSubtaskTwo() {
        return subtasks[1];
    }

    public String getSubtaskThree() {
        return subtasks[2];
    }

    public String getSubtaskFour() {
        return subtasks[3];
    }

    public String getSubtaskFive() {
        return subtasks[4];
    }

    public String getSubtaskSix() {
        return subtasks[5];
    }

    public String getSubtaskOneDone() {
        return subtasksDone[0];
    }

    public String getSubtaskTwoDone() {
        return subtasksDone[1];
    }

    public String getSubtaskThreeDone() {
        return subtasksDone[2];
    }

    public String getSubtaskFourDone() {
        return subtasksDone[3];
    }

    public String getSubtaskFiveDone() {
        return subtasksDone[4];
    }

    public String getSubtaskSixDone() {
        return subtasksDone[5];
    }
}
