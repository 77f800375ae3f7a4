package nl.lorvitro.oscseq;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.Vector;

// nodes are the data container

final class XmlNode {

	String name;
	Vector<String> argNames, argValues;
	Vector<XmlNode> subnodes;

	XmlNode() {

		name = "";
		argNames = new Vector<String>(0, 1);
		argValues = new Vector<String>(0, 1);
		subnodes = new Vector<XmlNode>(0, 1);
	}

	XmlNode(BufferedReader xmlBuf) {

		name = "";
		argNames = new Vector<String>(0, 1);
		argValues = new Vector<String>(0, 1);
		subnodes = new Vector<XmlNode>(0, 1);

		String nextChunk = "";
		
		// skip past header
		while ((nextChunk = readChunk(xmlBuf)).startsWith("?"));
		
		XmlNode newNode = parseNode(nextChunk, xmlBuf);
		argNames = newNode.argNames;
		argValues = newNode.argValues;
		subnodes = newNode.subnodes;
		name = newNode.name;
	}

	/**
	 * Returns the text between "<" and ">". A "<" restarts the chunk, so text between tags is
	 * dropped. Double quotes toggle quoting, so brackets inside quoted values stay in the chunk.
	 * Returns null at end of stream.
	 */
	private static String readChunk(BufferedReader xmlBuf) {

		String chunk = "";
		int newByte = -1;
		try {
			newByte = xmlBuf.read();
		} catch (IOException e1) {
			e1.printStackTrace();
		}

		boolean insideQuotes = false;

		while (newByte != -1) {
			String newChar = Character.toString((char) newByte);
			
			if (newChar.equals("\"")) {
				if (insideQuotes) {
					insideQuotes = false;
				} else {
					insideQuotes = true;
				}
			}
			
			if (!insideQuotes && newChar.equals("<")) {
				chunk = "";
			
			} else if (!insideQuotes && newChar.equals(">")) {
				return chunk;
				
			} else {
				
				chunk += newChar;
			}

			try {
				newByte = xmlBuf.read();
			} catch (IOException e1) {
				e1.printStackTrace();
			}
		}

		// reached end of file
		return null;
	}

	private XmlNode parseNode(String nameAndArgs, BufferedReader xmlBuf) {

		XmlNode newNode = new XmlNode();

		String name = "";

		// A chunk ending in "/" is a self-closing tag, so no children are read.
		boolean closingNode = nameAndArgs.endsWith("/");

		// get name and args

		// name ends at first space
		if (nameAndArgs.indexOf(" ") != -1) {
			name = nameAndArgs.substring(0, nameAndArgs.indexOf(" "));

			String remainder = nameAndArgs.substring(nameAndArgs.indexOf(" ") + 1);

			while (remainder.length() > 0) {

				// Each token runs from the start of the remainder through the closing quote of its
				// value. For a="1" b="2", the first token is a="1". The remainder then skips the
				// quote plus one separating space.
				int tokenEnd = remainder.indexOf("\"");

				if (tokenEnd == -1){
					tokenEnd = remainder.indexOf("'");
				}

				int closingQuote = remainder.indexOf("\"", tokenEnd + 1);

				if (closingQuote == -1) {
					closingQuote = remainder.indexOf("'", tokenEnd + 1);
				}

				tokenEnd = closingQuote;

				if (tokenEnd == -1) {
					break;
				}

				String token = remainder.substring(0, tokenEnd + 1);

				if (token.indexOf("=") != -1) {

					String[] argElements = token.split("=");

					String argument = argElements[0];
					// Only double quotes are stripped. A value containing "=" is cut at that "=",
					// because only the second split element is kept.
					String value = argElements[1].replaceAll("\"", "");

					newNode.argNames.add(argument);
					newNode.argValues.add(value);
				}

				if (remainder.length() <= tokenEnd + 1) {
					break;
				}

				remainder = remainder.substring(tokenEnd + 2);

			}

		} else {
			name = nameAndArgs;
		}
		newNode.name = name;

		if (closingNode) {
			return newNode;
		}

		String nextChunk = readChunk(xmlBuf);
		while (nextChunk != null && !nextChunk.equals("")) {

			// Any chunk starting with "/" closes the current node; its name is not checked against
			// the opening tag.
			if (nextChunk.startsWith("/")) { //closing tag, return node
				return newNode;

			}

			XmlNode newSubNode = parseNode(nextChunk, xmlBuf);
			newNode.subnodes.add(newSubNode);
			nextChunk = readChunk(xmlBuf);
		}

		//we should not reach this far
		return null;
	}

	/**
	 * Indents three spaces per depth level.
	 */
	private String dump(int depth) {

		String depthTabs = "";
		for (int i = 0; i < depth; i++) {
			depthTabs += "   ";
		}

		String outString = depthTabs + "XMLNODE " + name + "\n";

		if (argNames.size() > 0) {
			outString += depthTabs + "--------args-------\n";
			for (int i = 0; i < argNames.size(); i++) {
				String thisArg = argNames.get(i);
				String thisVal = argValues.get(i);
				outString += depthTabs + "arg: " + thisArg + ", val: " + thisVal + "\n";
			}
		}

		if (subnodes.size() > 0) {
			outString += depthTabs + "---------subnodes------\n";

			for (int i = 0; i < subnodes.size(); i++) {
				XmlNode thisSubNode = subnodes.get(i);
				outString += depthTabs + "\n";
				outString += thisSubNode.dump(depth + 1);
			}
		}

		return outString;
	}
}
