package com.norratia.android.core;

import com.norratia.android.NorratiaMetadata;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * One recording: the MP4 clips the recorder wrote into its directory, the video they are joined
 * into, its voice track, and what the share screen and the upload learn about it.
 */
public class ClipSet {
    public String localId;
    public String clipId;
    public String directoryPath;
    public int clipCount;
    public boolean ready;
    public boolean successfullyUploaded;
    public String title;
    public List<NorratiaMetadata> metadata = new ArrayList<NorratiaMetadata>();
    /** Microseconds of video, once known. */
    public double duration;
    public String serverId;
    public String videoHash;
    public boolean tampered;

    public ClipSet(String localId, String directoryPath) {
        this.localId = localId;
        this.clipId = localId;
        this.directoryPath = directoryPath;
    }

    /** The i-th clip the recorder wrote. */
    public String getClipPath(int i) {
        return directoryPath + "/clip" + i + ".mp4";
    }

    /** The video the clips are joined into. */
    public String getOutputPath() {
        return directoryPath + "/video.mp4";
    }

    public File getOutputFile() {
        return new File(getOutputPath());
    }

    public String getVideoUri() {
        return getOutputPath();
    }

    public VoiceTrack getVoiceTrack() {
        return new VoiceTrack(directoryPath, clipCount);
    }

    public String getVoiceUri() {
        return getVoiceTrack().getMergedPath();
    }

    public boolean hasVoiceTrack() {
        return new File(getVoiceUri()).exists();
    }
}
