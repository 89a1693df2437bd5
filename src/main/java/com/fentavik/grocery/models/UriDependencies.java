/*
 * Keeps a reverse dependency index from each URI to the set of URIs that depend on it, so the
 * dependents of a URI can be looked up.
 */
package com.fentavik.grocery.models;

import android.net.Uri;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class UriDependencies {
    private static Set<Uri> emptySet = new HashSet();
	protected Map<Uri,Collection<Uri>> map = new HashMap();
	public void add(Uri dependee, Uri dependsOn) {
		Collection<Uri> dependees = map.get(dependsOn);
		if (dependees == null) {
			dependees = new HashSet();
			map.put(dependsOn, dependees);
		}
		dependees.add(dependee);
	}
	public Collection<Uri> get(Uri uri) {
		Collection<Uri> result = map.get(uri);
		// A URI with no dependents gets a shared empty set, never null.
		if (result == null)
		    result = emptySet;
		return result;
	}
}
