// Stand-in for the MultiSelectDialog library's MultiSelectModel (not served by any registry): one
// choice of the dialog, an id and a name.
package com.abdeveloper.library;

public class MultiSelectModel {
    private final Integer id;
    private final String name;

    public MultiSelectModel(Integer id, String name) {
        this.id = id;
        this.name = name;
    }

    public Integer getId() {
        return id;
    }

    public String getName() {
        return name;
    }
}
