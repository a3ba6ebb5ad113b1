package com.norratia.android.server.model.sdk;

import com.norratia.android.NorratiaMetadata;

import java.util.List;

/** What the share screen hands to UploadService: the clip, its texts and the shares to make. */
public class UploadIntentModel {
    public String local_id;
    public String server_id;
    public String video_hash;
    public String video_directory;
    public String user_title;
    public String description;
    public boolean voice_enabled;
    public boolean tampered;
    public boolean is_reshare;
    public List<NorratiaMetadata> metadata;
    public List<ShareModel> shares;
}
