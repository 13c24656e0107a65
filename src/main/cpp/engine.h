/*
 * The engine's jobs over FFmpeg's libraries. Each runs on the calling thread, reports its progress
 * through the task's callback and returns 0 when the output file was written, else a negative
 * AVERROR code (AVERROR_EXIT on cancel).
 */
#ifndef ENGINE_H
#define ENGINE_H

#include <stdint.h>

typedef struct Task Task;

/* Reports percent (0 to 100) and answers non-zero once the task is to stop. */
int task_progress(Task *task, int percent);

#define ENGINE_AUDIO 1
#define ENGINE_VIDEO 2

/*
 * Copies the input's streams of the given kinds (ENGINE_AUDIO | ENGINE_VIDEO) into output, without
 * re-encoding, from start_ms (from the keyframe before it) to end_ms (end_ms < 0: to the end). With
 * a cover path, the cover image joins the output as its attached picture.
 */
int engine_remux(Task *task, const char *input, const char *output, int kinds,
                 int64_t start_ms, int64_t end_ms, const char *cover);

/*
 * Runs the input's video, as [in], and each layer image, as [layer_i], through the filter graph,
 * encodes its [out] as the output's video and copies the input's audio.
 */
int engine_filter(Task *task, const char *input, const char **layers, int layer_count,
                  const char *graph_desc, const char *output);

#endif
