/*
 * Serializable holder mapping each string key to a list of strings.
 */
package com.talnevio.pickphotoview.model;

import java.io.Serializable;
import java.util.HashMap;
import java.util.List;

public class GroupImage implements Serializable{
    public HashMap<String, List<String>> mGroupMap;
}
