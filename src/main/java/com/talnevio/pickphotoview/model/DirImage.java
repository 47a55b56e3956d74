/*
 * Serializable holder for one list of directory name strings.
 */
package com.talnevio.pickphotoview.model;

import java.io.Serializable;
import java.util.List;

public class DirImage implements Serializable{
    public List<String> dirName;
}
