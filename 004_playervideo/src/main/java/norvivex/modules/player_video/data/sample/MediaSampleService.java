/*
 * Passes every create and lookup straight to the injected LocalMediaSampleRepository and adds no
 * logic of its own, so path building, caching and error handling all come from the repository.
 */
package norvivex.modules.player_video.data.sample;

import norvivex.modules.multimedia.data.sample.MediaSample;

public class MediaSampleService {

  private final LocalMediaSampleRepository repository;

  public MediaSampleService(LocalMediaSampleRepository repository) {
    this.repository = repository;
  }

  public void create(MediaSample mediaSample) {
    repository.create(mediaSample);
  }

  public void create(MediaSample mediaSample, String path) {
    repository.create(mediaSample, path);
  }

  public MediaSample getByName(String name) {
    return repository.getByName(name);
  }

  public MediaSample getByPath(String path) {
    return repository.getByPath(path);
  }
}
