/*
 * One chat line: its text and the left flag, false for lines this user sent.
 */
package org.drademex.angrysticks.chat;

public class ChatComment {
    public boolean left;
    public String comment;
    public ChatComment(boolean left, String comment) {
        this.left = left;
        this.comment = comment;
    }
}
