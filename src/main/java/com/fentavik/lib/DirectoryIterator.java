/*
 * Walks from the root given to the constructor. It adds one to count for each file it reaches,
 * plus that file's length to size. It descends into a directory only when
 * GenericUtils.isSymbolicDirectoryLink returns false for that directory against _root.
 */
package com.fentavik.lib;

import java.io.File;

public class DirectoryIterator {
	
	public int count = 0;
	public int size = 0;

	File _root; 
	
	public DirectoryIterator() {		
	}
	
	public DirectoryIterator(File root) {
		_root = root;
		visit(_root);
	}
	
	public void visit(File fileOrDirectory) {
	    if (fileOrDirectory.isFile()) visitFile(fileOrDirectory);
	    if (fileOrDirectory.isDirectory()) {
	    	if (!GenericUtils.isSymbolicDirectoryLink(_root,  fileOrDirectory)) {
	    		visitDirectory(fileOrDirectory);
	    	}
	    }
	}
	
	protected void visitDirectory(File directory) {
	    File[] files = directory.listFiles();
	    if (files != null) {
		    for (File child : files) {
		        visit(child);
		    }
	    }		
	}
	
	protected void visitFile(File file) {
		count++;
		size += file.length();
	}
}
