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
		
		// skip past header, comments and doctype
		while ((nextChunk = readChunk(xmlBuf)) != null && (nextChunk.startsWith("?") || nextChunk.startsWith("!")));
		
		// A stream without an element, or whose root is not closed, leaves this node empty.
		XmlNode newNode = nextChunk == null ? null : parseNode(nextChunk, xmlBuf);
		if (newNode == null) return;
		argNames = newNode.argNames;
		argValues = newNode.argValues;
		subnodes = newNode.subnodes;
		name = newNode.name;
	}

	/**
	 * Returns the text between "<" and ">". A "<" restarts the chunk, so text between tags is
	 * dropped. Double quotes toggle quoting, so brackets inside quoted values stay in the chunk.
	 * A comment runs to its "-->", whatever it holds. Returns null at end of stream or on a read
	 * error.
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
			boolean insideComment = chunk.startsWith("!--") && (chunk.length() < 5 || !chunk.endsWith("--"));
			
			if (newChar.equals("\"") && !insideComment) {
				if (insideQuotes) {
					insideQuotes = false;
				} else {
					insideQuotes = true;
				}
			}
			
			if (!insideQuotes && !insideComment && newChar.equals("<")) {
				chunk = "";
			
			} else if (!insideQuotes && !insideComment && newChar.equals(">")) {
				return chunk;
				
			} else {
				
				chunk += newChar;
			}

			try {
				newByte = xmlBuf.read();
			} catch (IOException e1) {
				e1.printStackTrace();
				newByte = -1;
			}
		}

		// reached end of file
		return null;
	}

	private XmlNode parseNode(String nameAndArgs, BufferedReader xmlBuf) {

		XmlNode newNode = new XmlNode();

		String name = "";

		// A chunk ending in "/" is a self-closing tag, so no children are read.
		boolean selfClosing = nameAndArgs.endsWith("/");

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
				int singleQuote = remainder.indexOf("'");

				// The value is in double or single quotes, whichever comes first, and ends at the
				// next quote of the same kind.
				if (tokenEnd == -1 || (singleQuote != -1 && singleQuote < tokenEnd)){
					tokenEnd = singleQuote;
				}
				int openingQuote = tokenEnd;

				int closingQuote = remainder.indexOf(tokenEnd == singleQuote ? "'" : "\"", tokenEnd + 1);

				tokenEnd = closingQuote;

				if (tokenEnd == -1) {
					break;
				}

				String token = remainder.substring(0, tokenEnd + 1);

				if (token.indexOf("=") != -1) {

					String[] argElements = token.split("=");

					String argument = argElements[0];
					// The value is the text between its quotes, with the entities that the settings
					// writers use turned back.
					String value = token.substring(openingQuote + 1, tokenEnd).replace("&quot;", "\"").replace("&apos;", "'")
							.replace("&lt;", "<").replace("&gt;", ">").replace("&amp;", "&");

					newNode.argNames.add(argument);
					newNode.argValues.add(value);
				}

				if (remainder.length() <= tokenEnd + 1) {
					break;
				}

				remainder = remainder.substring(tokenEnd + 2);

			}

		} else {
			// A self-closing tag without arguments ends in "/", which is not part of the name.
			name = selfClosing ? nameAndArgs.substring(0, nameAndArgs.length() - 1) : nameAndArgs;
		}
		newNode.name = name;

		if (selfClosing) {
			return newNode;
		}

		String nextChunk = readChunk(xmlBuf);
		while (nextChunk != null && !nextChunk.equals("")) {

			// Any chunk starting with "/" closes the current node; its name is not checked against
			// the opening tag.
			if (nextChunk.startsWith("/")) { //closing tag, return node
				return newNode;

			}

			// A comment or doctype is no element.
			if (!nextChunk.startsWith("!")) {
				XmlNode newSubNode = parseNode(nextChunk, xmlBuf);
				// A subnode that is not closed leaves this node unclosed too.
				if (newSubNode == null) return null;
				newNode.subnodes.add(newSubNode);
			}
			nextChunk = readChunk(xmlBuf);
		}

		// The stream ended, or an empty tag came, before the closing tag.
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
