/*
 * Maps one row of the vault table through the DbColumn annotations, with id marked as the key
 * column. count has no annotation, so it is filled in after loading and never reaches the table,
 * though Java serialization still carries it because it is not transient.
 */
package com.brivanix.applock.entity;

import java.io.Serializable;

import app.lock.core.DbColumn;
import app.lock.core.DbTable;

/**
 * A vault folder: type 0 holds photos, type 1 videos. count is the number of files found in the
 * folder and is not stored.
 */
@DbTable(name = "vault")
public class VaultEntity implements Serializable {
    @DbColumn(name = "id", isId = true)
    private int id;
    @DbColumn(name = "name")
    private String name;
    @DbColumn(name = "type")
    private int type;
    @DbColumn(name = "path")
    private String path;
    private int count;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }
}
