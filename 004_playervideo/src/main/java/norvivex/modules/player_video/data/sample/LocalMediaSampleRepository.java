/*
 * Saves media samples as JSON files on disk and reads them back through an in-memory cache keyed
 * by path. The name-based calls build the path from the static save path, so setDefaultSavePath
 * must run before them. Writes drop the cached entry so the next read parses the file again, and
 * reads fill the cache and mark each sample Downloaded.
 */
package norvivex.modules.player_video.data.sample;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.commons.io.FilenameUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import norvivex.dc.common.ExceptionUtils;
import norvivex.modules.multimedia.data.sample.MediaSample;
import norvivex.modules.multimedia.data.sample.MediaSampleState;

public class LocalMediaSampleRepository {
  private static final Logger logger = LoggerFactory.getLogger(LocalMediaSampleRepository.class.getName());

  public static String DEFAULT_SAVE_PATH;

  public static void setDefaultSavePath(String defaultSavePath) {
    DEFAULT_SAVE_PATH = defaultSavePath;
  }

  /**
   * Writes and reads both go through this instance, so the registered serializer decides the JSON
   * form on disk.
   */
  private static final Gson gson = new GsonBuilder()
    .registerTypeAdapter(MediaSample.class, new MediaSampleSerializer())
    .create();

  // Holds at most 50 samples, dropping the oldest inserted one first.
  private final Map<String, MediaSample> cache = new LinkedHashMap<String, MediaSample>() {
    @Override
    protected boolean removeEldestEntry(Map.Entry<String, MediaSample> eldest) {
      return size() > 50;
    }
  };

  public void create(MediaSample mediaSample) {
    // With save path "/data" and name "clip" this gives "/data/clip.aud". An unset save path gives
    // "null/clip.aud".
    final String path = String.format("%s/%s.aud", DEFAULT_SAVE_PATH, mediaSample.getName());
    create(mediaSample, path);
  }

  public void create(MediaSample mediaSample, String path) {
    try {
      final File file = new File(path);
      try (RandomAccessFile randomAccessFile = new RandomAccessFile(file, "rw")) {
        randomAccessFile.write(gson.toJson(mediaSample).getBytes(StandardCharsets.UTF_8));
        // Cuts the file off at the end of the new JSON, so bytes left over from a longer earlier
        // file do not remain.
        randomAccessFile.setLength(randomAccessFile.getFilePointer());
      }
      // Removing the old entry makes the next getByPath read the file that was just written.
      synchronized (this) {
        cache.remove(path);
      }
    }
    catch (IOException exception) {
      logger.error(ExceptionUtils.buildStackTrace(exception));
    }
  }

  public MediaSample getByName(String name) {
    final String path = String.format("%s/%s.aud", DEFAULT_SAVE_PATH, name);
    return getByPath(path);
  }

  /**
   * Keys are the raw path strings, so two spellings of the same file are cached as separate
   * entries.
   */
  public synchronized MediaSample getByPath(String path) {
    MediaSample mediaSample = cache.get(path);
    if (mediaSample != null) {
      return mediaSample;
    }

    try {
      final File file = new File(path);
      // A missing file is not cached, so it is checked again on the next call.
      if (!file.exists())
        return null;

      final byte[] data;
      try (RandomAccessFile randomAccessFile = new RandomAccessFile(file, "r")) {
        data = new byte[(int) randomAccessFile.length()];
        randomAccessFile.readFully(data);
      }
      mediaSample = gson.fromJson(new String(data, StandardCharsets.UTF_8), MediaSample.class);
      // The name comes from the file name, not the JSON: "/data/clip.aud" gives "clip".
      mediaSample.setName(FilenameUtils.removeExtension(file.getName()));
      mediaSample.setState(MediaSampleState.Downloaded);
      cache.put(path, mediaSample);
    }
    catch (IOException exception) {
      // A read error leaves mediaSample unset, so the method returns null.
      logger.error(ExceptionUtils.buildStackTrace(exception));
    }

    return mediaSample;
  }
}
