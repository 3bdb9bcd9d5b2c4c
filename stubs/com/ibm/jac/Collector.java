/*
 * Stand-in for the host's collector API: the compliance agent that loads collectors is not
 * available here. Only the members that the collectors and the runner call are present.
 */
package com.ibm.jac;

import java.text.MessageFormat;
import java.util.Hashtable;
import java.util.Vector;

public abstract class Collector {

    /** Parameter name to the Vector of its values, as the host hands them in. */
    private final Hashtable parameters = new Hashtable();

    public abstract String[] getCompatibleOS();

    public abstract int getReleaseNumber();

    public abstract String getDescription();

    public abstract Vector getParameters();

    public abstract CollectorTable[] getTables();

    /** Hands in the values of one parameter, replacing those given before. */
    public void setParameterValues(String name, String... values) {
	Vector list = new Vector();
	for (int i = 0; i < values.length; i++) {
	    list.add(values[i]);
	}
	parameters.put(name, list);
    }

    /** A new Vector on each call, empty when the parameter was not given. */
    public Vector getParameterValues(String name) {
	Vector values = (Vector) parameters.get(name);
	return values == null ? new Vector() : new Vector(values);
    }

    /** No message catalog is loaded: the default text is formatted with the args. */
    public Message errorMessage(String id, String catalog, String defaultText, Object[] args) {
	return new Message(id, MessageFormat.format(defaultText, args));
    }

    public Message errorMessage(LocalizedException e) {
	return errorMessage(e.messageId, e.catalog, e.defaultText, e.args);
    }

    /** The host's trace. */
    public void entry(Object owner, String method) {
	System.err.println("entry " + owner.getClass().getName() + "." + method);
    }

    public void exit(Object owner, String method) {
	System.err.println("exit " + owner.getClass().getName() + "." + method);
    }

    public static class CollectorTable {
	private final String name;
	private final Vector columns = new Vector();

	public CollectorTable(String name) {
	    this.name = name;
	}

	public String getName() {
	    return name;
	}

	public void addColumn(Column column) {
	    columns.add(column);
	}

	public Vector getColumns() {
	    return columns;
	}

	public static class Column {
	    private final String name;
	    private final int sqlType;
	    private final int length;

	    public Column(String name, int sqlType, int length) {
		this.name = name;
		this.sqlType = sqlType;
		this.length = length;
	    }

	    public String getName() {
		return name;
	    }

	    public String toString() {
		return name + " (SQL type " + sqlType + ", length " + length + ")";
	    }
	}
    }
}
