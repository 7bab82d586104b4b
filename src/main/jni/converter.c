/* libconverter: the native side of tmn.mp3converter.ConverterBackendNative.
 * Decodes the best audio stream of a media file with FFmpeg, resamples it to what
 * the MP3 encoder takes and writes it as an MP3 file through FFmpeg's libmp3lame. */
#include <jni.h>
#include <libavcodec/avcodec.h>
#include <libavformat/avformat.h>
#include <libavutil/audio_fifo.h>
#include <libswresample/swresample.h>

typedef struct {
	JNIEnv *env;
	jobject obj;
	jmethodID update, abort;
	AVFormatContext *in, *out;
	AVCodecContext *dec, *enc;
	SwrContext *swr;
	AVAudioFifo *fifo;
	AVFrame *frame, *outframe;
	AVPacket *pkt, *outpkt;
	int64_t pts;
} Conv;

/* sends a frame (NULL flushes) to the encoder and writes the packets it gives */
static int encode(Conv *c, AVFrame *f)
{
	int ret = avcodec_send_frame(c->enc, f);
	while (ret >= 0) {
		ret = avcodec_receive_packet(c->enc, c->outpkt);
		if (ret == AVERROR(EAGAIN) || ret == AVERROR_EOF)
			return 0;
		if (ret < 0)
			break;
		av_packet_rescale_ts(c->outpkt, c->enc->time_base, c->out->streams[0]->time_base);
		c->outpkt->stream_index = 0;
		if (av_interleaved_write_frame(c->out, c->outpkt) < 0)
			return -12;
	}
	return -13;
}

/* encodes the whole encoder frames in the FIFO, and when flushing what is left */
static int drain(Conv *c, int flush)
{
	int ret, left;
	while ((left = av_audio_fifo_size(c->fifo)) >= c->enc->frame_size || (flush && left > 0)) {
		AVFrame *f = c->outframe;
		av_frame_unref(f);
		f->nb_samples = FFMIN(left, c->enc->frame_size);
		f->format = c->enc->sample_fmt;
		f->sample_rate = c->enc->sample_rate;
		if (av_channel_layout_copy(&f->ch_layout, &c->enc->ch_layout) < 0 || av_frame_get_buffer(f, 0) < 0)
			return -11;
		av_audio_fifo_read(c->fifo, (void **)f->data, f->nb_samples);
		f->pts = c->pts;
		c->pts += f->nb_samples;
		if ((ret = encode(c, f)) < 0)
			return ret;
	}
	return 0;
}

/* resamples a decoded frame (NULL flushes the resampler) into the FIFO */
static int resample(Conv *c, AVFrame *f)
{
	uint8_t **buf = NULL;
	int n = swr_get_out_samples(c->swr, f ? f->nb_samples : 0), ret = -11;
	if (n <= 0)
		return 0;
	if (av_samples_alloc_array_and_samples(&buf, NULL, c->enc->ch_layout.nb_channels, n, c->enc->sample_fmt, 0) >= 0) {
		n = swr_convert(c->swr, buf, n, f ? (const uint8_t **)f->extended_data : NULL, f ? f->nb_samples : 0);
		ret = n < 0 ? -13 : av_audio_fifo_write(c->fifo, (void **)buf, n) < n ? -11 : drain(c, 0);
		av_freep(&buf[0]);
	}
	av_freep(&buf);
	return ret;
}

/* sends a packet (NULL flushes) to the decoder; a packet it can't decode is skipped */
static int decode(Conv *c, AVPacket *p)
{
	int ret = 0;
	if (avcodec_send_packet(c->dec, p) < 0)
		return 0;
	while (!ret && avcodec_receive_frame(c->dec, c->frame) >= 0) {
		ret = resample(c, c->frame);
		av_frame_unref(c->frame);
	}
	return ret;
}

/* reports the part done, position over duration, each time it passes a whole percent */
static void progress(Conv *c, AVStream *st, int *last)
{
	int64_t ts = c->pkt->pts != AV_NOPTS_VALUE ? c->pkt->pts : c->pkt->dts;
	int64_t start = c->in->start_time != AV_NOPTS_VALUE ? c->in->start_time : 0;
	float part;
	if (ts == AV_NOPTS_VALUE || c->in->duration <= 0)
		return;
	part = (float)(av_rescale_q(ts, st->time_base, AV_TIME_BASE_Q) - start) / c->in->duration;
	if (part >= 0 && part <= 1 && (int)(part * 100) != *last) {
		*last = (int)(part * 100);
		(*c->env)->CallVoidMethod(c->env, c->obj, c->update, part);
	}
}

static int run(Conv *c, const char *in, const char *out, int quality)
{
	const AVCodec *decoder, *encoder;
	const int *rate;
	AVStream *ist, *ost;
	int idx, ret, last = -1;

	if (avformat_open_input(&c->in, in, NULL, NULL) < 0)
		return -1;
	if (avformat_find_stream_info(c->in, NULL) < 0)
		return -2;
	idx = av_find_best_stream(c->in, AVMEDIA_TYPE_AUDIO, -1, -1, &decoder, 0);
	if (idx == AVERROR_DECODER_NOT_FOUND)
		return -8;
	if (idx < 0)
		return -9;
	ist = c->in->streams[idx];
	if (!(c->dec = avcodec_alloc_context3(decoder)))
		return -11;
	if (avcodec_parameters_to_context(c->dec, ist->codecpar) < 0 || avcodec_open2(c->dec, decoder, NULL) < 0)
		return -3;

	if (avformat_alloc_output_context2(&c->out, NULL, NULL, out) < 0)
		return -4;
	if (!(encoder = avcodec_find_encoder(AV_CODEC_ID_MP3)))
		return -10;
	if (!(ost = avformat_new_stream(c->out, NULL)))
		return -6;
	if (!(c->enc = avcodec_alloc_context3(encoder)))
		return -11;
	/* the source's rate where MP3 has it, else 44100; mono or stereo */
	c->enc->sample_rate = 44100;
	for (rate = encoder->supported_samplerates; rate && *rate; rate++)
		if (*rate == c->dec->sample_rate)
			c->enc->sample_rate = *rate;
	c->enc->sample_fmt = encoder->sample_fmts[0];
	av_channel_layout_default(&c->enc->ch_layout, c->dec->ch_layout.nb_channels > 1 ? 2 : 1);
	/* quality 0, "Same as source": the source stream's bitrate within MP3's, or 128 */
	if (quality == 0)
		quality = ist->codecpar->bit_rate > 0 ? FFMAX(8, FFMIN(320, ist->codecpar->bit_rate / 1000)) : 128;
	c->enc->bit_rate = quality * 1000;
	c->enc->time_base = (AVRational){ 1, c->enc->sample_rate };
	if (avcodec_open2(c->enc, encoder, NULL) < 0)
		return -5;
	if (avcodec_parameters_from_context(ost->codecpar, c->enc) < 0)
		return -6;
	ost->time_base = c->enc->time_base;
	if (avio_open(&c->out->pb, out, AVIO_FLAG_WRITE) < 0 || avformat_write_header(c->out, NULL) < 0)
		return -7;

	if (swr_alloc_set_opts2(&c->swr, &c->enc->ch_layout, c->enc->sample_fmt, c->enc->sample_rate,
			&c->dec->ch_layout, c->dec->sample_fmt, c->dec->sample_rate, 0, NULL) < 0 || swr_init(c->swr) < 0
			|| !(c->fifo = av_audio_fifo_alloc(c->enc->sample_fmt, c->enc->ch_layout.nb_channels, c->enc->frame_size))
			|| !(c->frame = av_frame_alloc()) || !(c->outframe = av_frame_alloc())
			|| !(c->pkt = av_packet_alloc()) || !(c->outpkt = av_packet_alloc()))
		return -11;

	while (av_read_frame(c->in, c->pkt) >= 0) {
		ret = 0;
		if ((*c->env)->CallIntMethod(c->env, c->obj, c->abort) == 1)
			ret = -14;
		else if (c->pkt->stream_index == idx) {
			progress(c, ist, &last);
			ret = decode(c, c->pkt);
		}
		av_packet_unref(c->pkt);
		if (ret < 0)
			return ret;
	}
	if ((ret = decode(c, NULL)) < 0 || (ret = resample(c, NULL)) < 0 || (ret = drain(c, 1)) < 0
			|| (ret = encode(c, NULL)) < 0)
		return ret;
	return av_write_trailer(c->out) < 0 ? -12 : 0;
}

JNIEXPORT jint JNICALL Java_tmn_mp3converter_ConverterBackendNative_convert(JNIEnv *env, jobject obj,
		jstring jin, jstring jout, jint quality)
{
	Conv c = { env, obj };
	jclass cls = (*env)->GetObjectClass(env, obj);
	const char *in = (*env)->GetStringUTFChars(env, jin, NULL);
	const char *out = (*env)->GetStringUTFChars(env, jout, NULL);
	int ret;

	c.update = (*env)->GetMethodID(env, cls, "UpdateProgress", "(F)V");
	c.abort = (*env)->GetMethodID(env, cls, "isAbort", "()I");
	ret = run(&c, in, out, quality);

	if (c.out)
		avio_closep(&c.out->pb);
	avformat_free_context(c.out);
	avformat_close_input(&c.in);
	avcodec_free_context(&c.dec);
	avcodec_free_context(&c.enc);
	swr_free(&c.swr);
	if (c.fifo)
		av_audio_fifo_free(c.fifo);
	av_frame_free(&c.frame);
	av_frame_free(&c.outframe);
	av_packet_free(&c.pkt);
	av_packet_free(&c.outpkt);
	(*env)->ReleaseStringUTFChars(env, jin, in);
	(*env)->ReleaseStringUTFChars(env, jout, out);
	return ret;
}
