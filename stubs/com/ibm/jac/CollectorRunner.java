/*
 * Stand-in for the host that loads collectors: it does the host's part and no more.
 * java -cp target/classes com.ibm.jac.CollectorRunner CLASS NAME=VALUE ...
 */
package com.ibm.jac;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class CollectorRunner {

    public static void main(String[] args) throws Exception {
	if (args.length == 0) {
	    System.err.println("usage: CollectorRunner CLASS [NAME=VALUE ...]");
	    System.exit(1);
	}
	CollectorV2 collector = (CollectorV2) Class.forName(args[0]).getDeclaredConstructor().newInstance();
	String os = System.getProperty("os.name").toUpperCase();
	if (!Arrays.asList(collector.getCompatibleOS()).contains(os)) {
	    System.err.println(args[0] + " does not run on " + os + "; it runs on " + Arrays.asList(collector.getCompatibleOS()));
	    System.exit(1);
	}
	System.out.println(collector.getDescription());
	System.out.println("Release: " + collector.getReleaseNumber());
	System.out.println("Parameters: " + collector.getParameters());
	Collector.CollectorTable[] tables = collector.getTables();
	for (int i = 0; i < tables.length; i++) {
	    System.out.println("Table " + tables[i].getName());
	    for (Object column : tables[i].getColumns()) {
		System.out.println("  " + column);
	    }
	}

	Map<String, List<String>> parameters = new LinkedHashMap<String, List<String>>();
	for (int i = 1; i < args.length; i++) {
	    int eq = args[i].indexOf('=');
	    if (eq < 0) {
		System.err.println("not NAME=VALUE: " + args[i]);
		System.exit(1);
	    }
	    String name = args[i].substring(0, eq);
	    if (!parameters.containsKey(name)) {
		parameters.put(name, new ArrayList<String>());
	    }
	    parameters.get(name).add(args[i].substring(eq + 1));
	}
	for (Map.Entry<String, List<String>> parameter : parameters.entrySet()) {
	    collector.setParameterValues(parameter.getKey(), parameter.getValue().toArray(new String[0]));
	}

	Message[] messages = collector.executeV2();
	for (int i = 0; i < messages.length; i++) {
	    if (messages[i].getText() != null) {
		System.out.println("Error " + messages[i].getName() + ": " + messages[i].getText());
		continue;
	    }
	    System.out.println(messages[i].getName());
	    for (Object row : messages[i].getDataVector()) {
		Object[] cells = (Object[]) row;
		StringBuilder line = new StringBuilder();
		for (int j = 0; j < cells.length; j++) {
		    if (j > 0) {
			line.append('\t');
		    }
		    line.append(cells[j] == null ? "" : cells[j]);
		}
		System.out.println(line);
	    }
	}
    }
}
