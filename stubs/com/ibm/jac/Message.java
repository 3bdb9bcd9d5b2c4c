/*
 * Stand-in for the host's collector API: the compliance agent that loads collectors is not
 * available here. A Message is a table's rows or, when it has a text, an error.
 */
package com.ibm.jac;

import java.util.Vector;

public class Message {
    private final String name;
    private final String text;
    private final Vector dataVector = new Vector();

    public Message(String name) {
	this(name, null);
    }

    Message(String id, String text) {
	this.name = id;
	this.text = text;
    }

    /** The table name, or the message id of an error. */
    public String getName() {
	return name;
    }

    /** The error text; null for a table. */
    public String getText() {
	return text;
    }

    /** The rows, each an Object[]; the collector adds row 0, the column names, itself. */
    public Vector getDataVector() {
	return dataVector;
    }
}
