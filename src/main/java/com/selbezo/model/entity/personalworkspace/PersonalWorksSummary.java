/*
 * Summarizes one work with its ids, title, brief, cover, type name and ids, McType, Definitions
 * labels, McServerVersion list and a ResourceStatModel in statDl. id and resourcesId are distinct
 * longs, collect is a boolean while recommend and encryptType are ints, and markLabel uses the
 * same Definitions type as the definitions list.
 */
package com.selbezo.model.entity.personalworkspace;

import com.selbezo.model.entity.Definitions;
import com.selbezo.model.entity.McServerVersion;
import com.selbezo.model.entity.McType;
import com.selbezo.model.entity.ResourceStatModel;
import java.io.Serializable;
import java.util.List;

public class PersonalWorksSummary implements Serializable {
    public int baseTypeId;
    public String briefDesc;
    public boolean collect;
    public String coverImage;
    public List<Definitions> definitions;
    public int encryptType;
    public String ext1;
    public long id;
    public Definitions markLabel;
    public McType mcType;
    public long publishTime;
    public int recommend;
    public long resourcesId;
    public ResourceStatModel statDl;
    public String title;
    public String typeName;
    public List<McServerVersion> versions;
}
