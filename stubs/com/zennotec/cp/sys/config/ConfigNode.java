package com.zennotec.cp.sys.config;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Stand-in for the gateway's configuration tree, kept in a JSON file: in a JSON object every
 * member that is an object is a child node, every other member a property. Children keep the
 * order of the file.
 */
public class ConfigNode {

	private String name;
	private File file;
	private Map properties = new LinkedHashMap();
	private List children = new ArrayList();

	public ConfigNode(String name) {
		this.name = name;
	}

	/**
	 * Reads the tree from a JSON file; save() writes it back there.
	 */
	public static ConfigNode load(File file) throws IOException {
		Reader reader = new FileReader(file);
		try {
			ConfigNode root = read(new JSONTokener(reader), file.getName());
			root.file = file;
			return root;
		} finally {
			reader.close();
		}
	}

	private static ConfigNode read(JSONTokener tokener, String name) {
		ConfigNode node = new ConfigNode(name);
		if (tokener.nextClean() != '{') {
			throw tokener.syntaxError("A JSON object must begin with '{'");
		}
		char c = tokener.nextClean();
		while (c != '}') {
			tokener.back();
			String key = tokener.nextValue().toString();
			if (tokener.nextClean() != ':') {
				throw tokener.syntaxError("Expected a ':' after a key");
			}
			if (tokener.nextClean() == '{') {
				tokener.back();
				node.children.add(read(tokener, key));
			} else {
				tokener.back();
				node.properties.put(key, tokener.nextValue());
			}
			c = tokener.nextClean();
			if (c == ',') {
				c = tokener.nextClean();
			}
		}
		return node;
	}

	public void save() throws IOException {
		Writer writer = new OutputStreamWriter(new FileOutputStream(file), "UTF-8");
		try {
			write(writer, "");
			writer.write("\n");
		} finally {
			writer.close();
		}
	}

	private void write(Writer writer, String indent) throws IOException {
		writer.write("{");
		String separator = "\n";
		Iterator keys = properties.keySet().iterator();
		while (keys.hasNext()) {
			String key = (String) keys.next();
			writer.write(separator + indent + "\t" + JSONObject.quote(key) + ": "
					+ JSONObject.valueToString(properties.get(key)));
			separator = ",\n";
		}
		for (int i = 0; i < children.size(); i++) {
			ConfigNode child = (ConfigNode) children.get(i);
			writer.write(separator + indent + "\t" + JSONObject.quote(child.name) + ": ");
			child.write(writer, indent + "\t");
			separator = ",\n";
		}
		writer.write("\n" + indent + "}");
	}

	public ConfigNode getChild(String name) {
		for (int i = 0; i < children.size(); i++) {
			ConfigNode child = (ConfigNode) children.get(i);
			if (child.name.equals(name)) {
				return child;
			}
		}
		return null;
	}

	public int getChildrenCount() {
		return children.size();
	}

	public ConfigNode getChildAt(int index) {
		return (ConfigNode) children.get(index);
	}

	public Object getProperty(String key) {
		return properties.get(key);
	}

	public void setProperty(String key, Object value) {
		properties.put(key, value);
	}
}
