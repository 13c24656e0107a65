/*
 * The engine's jobs over FFmpeg's libraries: stream copy (cut, audio export, cover picture) and
 * a filter graph over the decoded video (watermark).
 */
#include <libavcodec/avcodec.h>
#include <libavfilter/avfilter.h>
#include <libavfilter/buffersink.h>
#include <libavfilter/buffersrc.h>
#include <libavformat/avformat.h>
#include <libavutil/opt.h>

#include "engine.h"

static int open_input(AVFormatContext **in, const char *path) {
    int ret = avformat_open_input(in, path, NULL, NULL);
    if (ret >= 0) {
        ret = avformat_find_stream_info(*in, NULL);
    }
    return ret;
}

/* A new output stream that carries an input stream's packets unchanged. */
static int add_copy_stream(AVFormatContext *out, AVStream *ist) {
    AVStream *ost = avformat_new_stream(out, NULL);
    if (ost == NULL) {
        return AVERROR(ENOMEM);
    }
    int ret = avcodec_parameters_copy(ost->codecpar, ist->codecpar);
    ost->codecpar->codec_tag = 0;
    ost->time_base = ist->time_base;
    ost->disposition = ist->disposition;
    return ret < 0 ? ret : ost->index;
}

static int open_output(AVFormatContext **out, const char *path) {
    int ret = avformat_alloc_output_context2(out, NULL, NULL, path);
    return ret < 0 ? ret : 0;
}

static int write_header(AVFormatContext *out, const char *path) {
    int ret = 0;
    if (!(out->oformat->flags & AVFMT_NOFILE)) {
        ret = avio_open(&out->pb, path, AVIO_FLAG_WRITE);
    }
    return ret < 0 ? ret : avformat_write_header(out, NULL);
}

static void close_output(AVFormatContext *out) {
    if (out != NULL && !(out->oformat->flags & AVFMT_NOFILE)) {
        avio_closep(&out->pb);
    }
    avformat_free_context(out);
}

static int is_kind(AVStream *stream, int kinds) {
    enum AVMediaType type = stream->codecpar->codec_type;
    return ((kinds & ENGINE_AUDIO) && type == AVMEDIA_TYPE_AUDIO) ||
           ((kinds & ENGINE_VIDEO) && type == AVMEDIA_TYPE_VIDEO &&
            !(stream->disposition & AV_DISPOSITION_ATTACHED_PIC));
}

/* Time of a packet in microseconds from the input's start. */
static int64_t packet_time_us(AVFormatContext *in, AVPacket *pkt) {
    int64_t ts = pkt->pts != AV_NOPTS_VALUE ? pkt->pts : pkt->dts;
    if (ts == AV_NOPTS_VALUE) {
        return AV_NOPTS_VALUE;
    }
    int64_t us = av_rescale_q(ts, in->streams[pkt->stream_index]->time_base, AV_TIME_BASE_Q);
    return in->start_time != AV_NOPTS_VALUE ? us - in->start_time : us;
}

/* Reads the first packet of an image file, with the stream that describes it. */
static int read_image(const char *path, AVFormatContext **image, AVPacket *pkt) {
    int ret = open_input(image, path);
    if (ret >= 0) {
        ret = av_read_frame(*image, pkt);
    }
    if (ret >= 0 && (*image)->streams[pkt->stream_index]->codecpar->codec_type != AVMEDIA_TYPE_VIDEO) {
        ret = AVERROR_INVALIDDATA;
    }
    return ret;
}

int engine_remux(Task *task, const char *input, const char *output, int kinds,
                 int64_t start_ms, int64_t end_ms, const char *cover) {
    AVFormatContext *in = NULL, *out = NULL, *image = NULL;
    AVPacket *pkt = av_packet_alloc();
    AVPacket *cover_pkt = av_packet_alloc();
    int *map = NULL, *done = NULL, cover_index = -1;
    int64_t start_us = start_ms * 1000, offset_us = start_us > 0 ? AV_NOPTS_VALUE : 0;
    int ret = open_input(&in, input);
    if (ret < 0 || (cover != NULL && (ret = read_image(cover, &image, cover_pkt)) < 0) ||
        (ret = open_output(&out, output)) < 0) {
        goto end;
    }
    int64_t end_us = end_ms >= 0 ? end_ms * 1000 : INT64_MAX;
    int64_t total_us = end_ms >= 0 ? end_ms * 1000 : in->duration;

    map = av_calloc(in->nb_streams, sizeof(int));
    done = av_calloc(in->nb_streams, sizeof(int));
    int remaining = 0;
    for (unsigned i = 0; i < in->nb_streams; i++) {
        map[i] = -1;
        if (is_kind(in->streams[i], kinds)) {
            if ((map[i] = ret = add_copy_stream(out, in->streams[i])) < 0) {
                goto end;
            }
            remaining++;
        }
    }
    if (remaining == 0) {
        ret = AVERROR_STREAM_NOT_FOUND;
        goto end;
    }
    if (image != NULL) {
        if ((cover_index = ret = add_copy_stream(out, image->streams[cover_pkt->stream_index])) < 0) {
            goto end;
        }
        out->streams[cover_index]->disposition = AV_DISPOSITION_ATTACHED_PIC;
    }
    if ((ret = write_header(out, output)) < 0) {
        goto end;
    }
    if (image != NULL) {
        cover_pkt->stream_index = cover_index;
        cover_pkt->pts = cover_pkt->dts = 0;
        cover_pkt->flags |= AV_PKT_FLAG_KEY;
        if ((ret = av_interleaved_write_frame(out, cover_pkt)) < 0) {
            goto end;
        }
    }
    if (start_us > 0) {
        int64_t target = start_us + (in->start_time != AV_NOPTS_VALUE ? in->start_time : 0);
        if ((ret = avformat_seek_file(in, -1, INT64_MIN, target, target, 0)) < 0) {
            goto end;
        }
    }

    while (remaining > 0) {
        if ((ret = av_read_frame(in, pkt)) < 0) {
            ret = ret == AVERROR_EOF ? 0 : ret;
            break;
        }
        int index = pkt->stream_index;
        int64_t time_us = packet_time_us(in, pkt);
        if (map[index] < 0 || done[index]) {
            av_packet_unref(pkt);
            continue;
        }
        if (time_us != AV_NOPTS_VALUE && time_us > end_us) {
            done[index] = 1;
            remaining--;
            av_packet_unref(pkt);
            continue;
        }
        if (time_us != AV_NOPTS_VALUE && total_us > start_us &&
            task_progress(task, (int) ((time_us - start_us) * 100 / (total_us - start_us)))) {
            ret = AVERROR_EXIT;
            break;
        }
        AVStream *ist = in->streams[index], *ost = out->streams[map[index]];
        if (offset_us == AV_NOPTS_VALUE) {
            offset_us = av_rescale_q(pkt->dts != AV_NOPTS_VALUE ? pkt->dts : pkt->pts,
                                     ist->time_base, AV_TIME_BASE_Q);
        }
        int64_t offset = av_rescale_q(offset_us, AV_TIME_BASE_Q, ist->time_base);
        if (pkt->pts != AV_NOPTS_VALUE) {
            pkt->pts -= offset;
        }
        if (pkt->dts != AV_NOPTS_VALUE) {
            pkt->dts -= offset;
        }
        av_packet_rescale_ts(pkt, ist->time_base, ost->time_base);
        pkt->stream_index = ost->index;
        pkt->pos = -1;
        if ((ret = av_interleaved_write_frame(out, pkt)) < 0) {
            break;
        }
    }
    if (ret == 0) {
        ret = av_write_trailer(out);
        task_progress(task, 100);
    }

end:
    close_output(out);
    avformat_close_input(&in);
    avformat_close_input(&image);
    av_packet_free(&pkt);
    av_packet_free(&cover_pkt);
    av_free(map);
    av_free(done);
    return ret < 0 ? ret : 0;
}

/* Decodes the first picture of an image file. */
static int decode_image(const char *path, AVFrame *frame) {
    AVFormatContext *image = NULL;
    AVCodecContext *dec = NULL;
    AVPacket *pkt = av_packet_alloc();
    int ret = read_image(path, &image, pkt);
    if (ret >= 0) {
        AVCodecParameters *par = image->streams[pkt->stream_index]->codecpar;
        const AVCodec *codec = avcodec_find_decoder(par->codec_id);
        dec = avcodec_alloc_context3(codec);
        if (codec == NULL || (ret = avcodec_parameters_to_context(dec, par)) < 0 ||
            (ret = avcodec_open2(dec, codec, NULL)) < 0 ||
            (ret = avcodec_send_packet(dec, pkt)) < 0 || (ret = avcodec_send_packet(dec, NULL)) < 0) {
            ret = ret < 0 ? ret : AVERROR_DECODER_NOT_FOUND;
        } else {
            ret = avcodec_receive_frame(dec, frame);
        }
    }
    avcodec_free_context(&dec);
    avformat_close_input(&image);
    av_packet_free(&pkt);
    return ret;
}

static int add_source(AVFilterGraph *graph, AVFilterContext **src, const char *name, int width,
                      int height, int format, AVRational time_base, AVRational sar) {
    char args[256];
    snprintf(args, sizeof(args), "video_size=%dx%d:pix_fmt=%d:time_base=%d/%d:pixel_aspect=%d/%d",
             width, height, format, time_base.num, time_base.den, sar.num ? sar.num : 1,
             sar.num ? sar.den : 1);
    return avfilter_graph_create_filter(src, avfilter_get_by_name("buffer"), name, args, NULL, graph);
}

typedef struct Filter {
    AVFormatContext *in, *out;
    AVCodecContext *dec, *enc;
    AVFilterGraph *graph;
    AVFilterContext *src, **layer_srcs, *sink;
    AVFrame **layer_frames;
    AVFrame *frame;
    AVPacket *pkt;
    int video_index, video_out;
} Filter;

/* Builds the graph: [in] from the decoder, [layer_i] from each image, [out] into the sink. */
static int build_graph(Filter *f, const char **layers, int layer_count, const char *graph_desc,
                       const enum AVPixelFormat *pix_fmts) {
    AVStream *ist = f->in->streams[f->video_index];
    AVFilterInOut *inputs = NULL, *outputs = NULL;
    f->graph = avfilter_graph_alloc();
    int ret = avfilter_graph_parse2(f->graph, graph_desc, &inputs, &outputs);
    if (ret < 0) {
        goto end;
    }
    ret = add_source(f->graph, &f->src, "in", f->dec->width, f->dec->height, f->dec->pix_fmt,
                     ist->time_base, f->dec->sample_aspect_ratio);
    f->sink = avfilter_graph_alloc_filter(f->graph, avfilter_get_by_name("buffersink"), "out");
    if (ret < 0 || f->sink == NULL ||
        (pix_fmts != NULL &&
         (ret = av_opt_set_int_list(f->sink, "pix_fmts", pix_fmts, AV_PIX_FMT_NONE,
                                    AV_OPT_SEARCH_CHILDREN)) < 0) ||
        (ret = avfilter_init_str(f->sink, NULL)) < 0) {
        ret = ret < 0 ? ret : AVERROR(ENOMEM);
        goto end;
    }
    for (int i = 0; i < layer_count; i++) {
        char name[32];
        snprintf(name, sizeof(name), "layer_%d", i);
        AVFrame *image = f->layer_frames[i] = av_frame_alloc();
        if ((ret = decode_image(layers[i], image)) < 0 ||
            (ret = add_source(f->graph, &f->layer_srcs[i], name, image->width, image->height,
                              image->format, (AVRational) {1, 25}, image->sample_aspect_ratio)) < 0) {
            goto end;
        }
        image->pts = 0;
    }
    for (AVFilterInOut *pad = inputs; pad != NULL; pad = pad->next) {
        AVFilterContext *src = NULL;
        if (pad->name != NULL && strcmp(pad->name, "in") == 0) {
            src = f->src;
        } else if (pad->name != NULL && strncmp(pad->name, "layer_", 6) == 0 &&
                   atoi(pad->name + 6) < layer_count) {
            src = f->layer_srcs[atoi(pad->name + 6)];
        }
        if (src == NULL || (ret = avfilter_link(src, 0, pad->filter_ctx, pad->pad_idx)) < 0) {
            ret = ret < 0 ? ret : AVERROR(EINVAL);
            goto end;
        }
    }
    if (outputs == NULL || outputs->next != NULL || outputs->name == NULL ||
        strcmp(outputs->name, "out") != 0) {
        ret = AVERROR(EINVAL);
        goto end;
    }
    if ((ret = avfilter_link(outputs->filter_ctx, outputs->pad_idx, f->sink, 0)) < 0) {
        goto end;
    }
    ret = avfilter_graph_config(f->graph, NULL);
    /* Each layer is one picture, which the graph repeats over the whole video. */
    for (int i = 0; ret >= 0 && i < layer_count; i++) {
        if ((ret = av_buffersrc_add_frame(f->layer_srcs[i], f->layer_frames[i])) >= 0) {
            ret = av_buffersrc_add_frame(f->layer_srcs[i], NULL);
        }
    }

end:
    avfilter_inout_free(&inputs);
    avfilter_inout_free(&outputs);
    return ret;
}

static int write_encoded(Filter *f, AVFrame *frame) {
    int ret = avcodec_send_frame(f->enc, frame);
    while (ret >= 0) {
        ret = avcodec_receive_packet(f->enc, f->pkt);
        if (ret < 0) {
            break;
        }
        AVStream *ost = f->out->streams[f->video_out];
        av_packet_rescale_ts(f->pkt, f->enc->time_base, ost->time_base);
        f->pkt->stream_index = f->video_out;
        ret = av_interleaved_write_frame(f->out, f->pkt);
    }
    return ret == AVERROR(EAGAIN) || ret == AVERROR_EOF ? 0 : ret;
}

/* Pulls every frame that the graph has ready and encodes it; flush also drains the encoder. */
static int drain_graph(Filter *f, int flush) {
    int ret;
    while ((ret = av_buffersink_get_frame(f->sink, f->frame)) >= 0) {
        f->frame->pict_type = AV_PICTURE_TYPE_NONE;
        ret = write_encoded(f, f->frame);
        av_frame_unref(f->frame);
        if (ret < 0) {
            return ret;
        }
    }
    if (ret != AVERROR(EAGAIN) && ret != AVERROR_EOF) {
        return ret;
    }
    return flush ? write_encoded(f, NULL) : 0;
}

/* Sends a packet (NULL: flush) to the decoder and its frames through the graph. */
static int filter_packet(Filter *f, AVPacket *pkt) {
    int ret = avcodec_send_packet(f->dec, pkt);
    while (ret >= 0) {
        ret = avcodec_receive_frame(f->dec, f->frame);
        if (ret < 0) {
            break;
        }
        f->frame->pts = f->frame->best_effort_timestamp;
        ret = av_buffersrc_add_frame_flags(f->src, f->frame, AV_BUFFERSRC_FLAG_KEEP_REF);
        av_frame_unref(f->frame);
        if (ret >= 0) {
            ret = drain_graph(f, 0);
        }
    }
    if (ret != AVERROR(EAGAIN) && ret != AVERROR_EOF) {
        return ret;
    }
    if (pkt == NULL) {
        return (ret = av_buffersrc_add_frame(f->src, NULL)) < 0 ? ret : drain_graph(f, 1);
    }
    return 0;
}

int engine_filter(Task *task, const char *input, const char **layers, int layer_count,
                  const char *graph_desc, const char *output) {
    Filter f = {0};
    int *map = NULL;
    f.frame = av_frame_alloc();
    f.pkt = av_packet_alloc();
    f.layer_srcs = av_calloc(layer_count + 1, sizeof(AVFilterContext *));
    f.layer_frames = av_calloc(layer_count + 1, sizeof(AVFrame *));
    AVPacket *pkt = av_packet_alloc();
    const AVCodec *decoder = NULL;
    int ret = graph_desc == NULL ? AVERROR(EINVAL) : open_input(&f.in, input);
    if (ret < 0 || (ret = open_output(&f.out, output)) < 0 ||
        (ret = f.video_index = av_find_best_stream(f.in, AVMEDIA_TYPE_VIDEO, -1, -1, &decoder, 0)) < 0) {
        goto end;
    }
    AVStream *ist = f.in->streams[f.video_index];
    const AVCodec *encoder = avcodec_find_encoder(f.out->oformat->video_codec);
    f.dec = avcodec_alloc_context3(decoder);
    if (encoder == NULL) {
        ret = AVERROR_ENCODER_NOT_FOUND;
        goto end;
    }
    f.dec->pkt_timebase = ist->time_base;
    if ((ret = avcodec_parameters_to_context(f.dec, ist->codecpar)) < 0 ||
        (ret = avcodec_open2(f.dec, decoder, NULL)) < 0 ||
        (ret = build_graph(&f, layers, layer_count, graph_desc, encoder->pix_fmts)) < 0) {
        goto end;
    }

    f.enc = avcodec_alloc_context3(encoder);
    f.enc->width = av_buffersink_get_w(f.sink);
    f.enc->height = av_buffersink_get_h(f.sink);
    f.enc->pix_fmt = av_buffersink_get_format(f.sink);
    f.enc->sample_aspect_ratio = av_buffersink_get_sample_aspect_ratio(f.sink);
    f.enc->time_base = av_buffersink_get_time_base(f.sink);
    f.enc->framerate = av_guess_frame_rate(f.in, ist, NULL);
    if (f.out->oformat->flags & AVFMT_GLOBALHEADER) {
        f.enc->flags |= AV_CODEC_FLAG_GLOBAL_HEADER;
    }
    av_opt_set(f.enc->priv_data, "preset", "veryfast", 0);
    if ((ret = avcodec_open2(f.enc, encoder, NULL)) < 0) {
        goto end;
    }

    /* The output's streams keep the input's order: its video is the graph's, its audio copied. */
    map = av_calloc(f.in->nb_streams, sizeof(int));
    for (unsigned i = 0; i < f.in->nb_streams; i++) {
        map[i] = -1;
        if ((int) i == f.video_index) {
            AVStream *ost = avformat_new_stream(f.out, NULL);
            if (ost == NULL || (ret = avcodec_parameters_from_context(ost->codecpar, f.enc)) < 0) {
                ret = ret < 0 ? ret : AVERROR(ENOMEM);
                goto end;
            }
            ost->time_base = f.enc->time_base;
            f.video_out = ost->index;
        } else if (is_kind(f.in->streams[i], ENGINE_AUDIO) &&
                   (map[i] = ret = add_copy_stream(f.out, f.in->streams[i])) < 0) {
            goto end;
        }
    }
    if ((ret = write_header(f.out, output)) < 0) {
        goto end;
    }

    while ((ret = av_read_frame(f.in, pkt)) >= 0) {
        int index = pkt->stream_index;
        int64_t time_us = packet_time_us(f.in, pkt);
        if (time_us != AV_NOPTS_VALUE && f.in->duration > 0 &&
            task_progress(task, (int) (time_us * 100 / f.in->duration))) {
            ret = AVERROR_EXIT;
        } else if (index == f.video_index) {
            ret = filter_packet(&f, pkt);
        } else if (map[index] >= 0) {
            AVStream *ost = f.out->streams[map[index]];
            av_packet_rescale_ts(pkt, f.in->streams[index]->time_base, ost->time_base);
            pkt->stream_index = ost->index;
            pkt->pos = -1;
            ret = av_interleaved_write_frame(f.out, pkt);
        }
        av_packet_unref(pkt);
        if (ret < 0) {
            break;
        }
    }
    if (ret == AVERROR_EOF && (ret = filter_packet(&f, NULL)) >= 0 &&
        (ret = av_write_trailer(f.out)) >= 0) {
        task_progress(task, 100);
    }

end:
    close_output(f.out);
    avformat_close_input(&f.in);
    avcodec_free_context(&f.dec);
    avcodec_free_context(&f.enc);
    avfilter_graph_free(&f.graph);
    av_frame_free(&f.frame);
    av_packet_free(&f.pkt);
    av_packet_free(&pkt);
    av_free(f.layer_srcs);
    for (int i = 0; i < layer_count; i++) {
        av_frame_free(&f.layer_frames[i]);
    }
    av_free(f.layer_frames);
    av_free(map);
    return ret < 0 ? ret : 0;
}
