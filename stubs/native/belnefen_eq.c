/*
 * Stand-in for the vendor's native EQ library "belnefen-shared" (not available here), built by
 * build/android.sh into libbelnefen-shared.so. It provides the native methods declared by
 * com.belnefen.library.belnefenCore and computes for real what the app reads back: session state,
 * the 10-band graphic EQ levels, a table of the 22 built-in presets (own plain values in dB, in
 * the order the app lists them; 7 is FLAT) and the magnitude response (dB) of the ten peaking
 * bands plus preamp on a frequency grid. No audio is processed: the sample-rate-converter settings
 * are only stored.
 */
#include <jni.h>
#include <math.h>
#include <stdint.h>
#include <stdlib.h>

#define NUM_BANDS 10
#define NUM_PRESETS 22
#define NUM_GRID 256
#define GRID_MIN_HZ 20.0
#define GRID_MAX_HZ 20000.0

/* Centre frequencies of the app's band labels (31.5 Hz to 16 kHz). */
static const double band_hz[NUM_BANDS] = {
	31.5, 63, 125, 250, 500, 1000, 2000, 4000, 8000, 16000
};

/* Built-in presets, bands 31.5 Hz to 16 kHz. */
static const float presets[NUM_PRESETS][NUM_BANDS] = {
	{ 4.0f, 4.0f, 3.0f, 1.0f, 1.5f, 1.0f, 2.0f, 3.0f, 2.5f, 2.0f },          /* Acoustic */
	{ 5.5f, 4.5f, 3.5f, 2.0f, 1.0f, 0, 0, 0, 0, 0 },                          /* Bass Booster */
	{ -5.5f, -4.5f, -3.5f, -2.0f, -1.0f, 0, 0, 0, 0, 0 },                     /* Bass Reducer */
	{ 4.5f, 3.5f, 3.0f, 2.5f, -1.5f, -1.5f, 0, 2.0f, 3.0f, 3.5f },            /* Classical */
	{ 3.5f, 6.5f, 5.0f, 0, 2.0f, 3.5f, 5.0f, 4.5f, 3.5f, 0 },                 /* Dance */
	{ 5.0f, 3.5f, 1.5f, 1.0f, 3.0f, 2.5f, 1.5f, -2.0f, -3.5f, -4.5f },        /* Deep */
	{ 4.0f, 3.5f, 1.0f, 0, -2.0f, 2.0f, 1.0f, 1.5f, 4.0f, 5.0f },             /* Electronic */
	{ 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 },                                         /* FLAT */
	{ 5.0f, 4.0f, 1.5f, 3.0f, -1.0f, -1.0f, 1.5f, -0.5f, 2.0f, 3.0f },        /* Hip-Hop */
	{ 4.0f, 3.0f, 1.5f, 2.0f, -1.5f, -1.5f, 0, 1.5f, 3.0f, 3.5f },            /* Jazz */
	{ 4.5f, 3.0f, 0, 0, -1.5f, -1.5f, -1.5f, 0, 3.0f, 4.5f },                 /* Latin */
	{ 6.0f, 4.0f, 0, 0, -2.0f, 0, -1.0f, -5.0f, 5.0f, 1.0f },                 /* Loudness */
	{ -3.0f, -1.5f, -0.5f, 1.5f, 4.0f, 2.5f, 0, -1.5f, 2.0f, 1.0f },          /* Lounge */
	{ 3.0f, 2.0f, 0, 2.5f, 3.0f, 1.5f, 3.5f, 4.5f, 3.0f, 3.5f },              /* Piano */
	{ -1.5f, -1.0f, 0, 2.0f, 4.0f, 4.0f, 2.0f, 0, -1.0f, -1.5f },             /* Pop */
	{ 2.5f, 7.0f, 5.5f, 1.5f, -2.5f, -1.5f, 2.5f, 3.0f, 3.0f, 4.0f },         /* R&B */
	{ 5.0f, 4.0f, 3.0f, 1.5f, -0.5f, -1.0f, 0.5f, 2.5f, 3.5f, 4.5f },         /* Rock */
	{ 5.5f, 4.0f, 3.5f, 2.5f, 1.0f, 0, -1.0f, -2.0f, -3.5f, -4.0f },          /* Small Speakers */
	{ -3.5f, -0.5f, 0, 0.5f, 3.5f, 4.5f, 4.5f, 4.0f, 2.0f, 0 },               /* Spoken Word */
	{ 0, 0, 0, 0, 0, 1.0f, 2.5f, 3.5f, 4.5f, 5.5f },                          /* Treble Booster */
	{ 0, 0, 0, 0, 0, -1.0f, -2.5f, -3.5f, -4.5f, -5.5f },                     /* Treble Reducer */
	{ -1.5f, -3.0f, -3.0f, 1.5f, 3.5f, 3.5f, 3.0f, 1.5f, 0, -1.5f },          /* Vocal Booster */
};

typedef struct {
	double srate;
	int eq_type;        /* 0 graphic, 1 parametric; only the graphic EQ is modelled */
	int enabled;
	int pre_src;
	int src_decimation;
	float preamp_db;
	float q;
	float level_db[NUM_BANDS];
	int xscale;         /* 1: log-spaced grid, otherwise linear */
	float grid_hz[NUM_GRID];
	float band_rsp_db[NUM_BANDS][NUM_GRID];
} Session;

#define S(h) ((Session *)(intptr_t)(h))

static void make_grid(Session *s)
{
	for (int i = 0; i < NUM_GRID; i++) {
		double t = (double)i / (NUM_GRID - 1);
		s->grid_hz[i] = (float)(s->xscale == 1
				? GRID_MIN_HZ * pow(GRID_MAX_HZ / GRID_MIN_HZ, t)
				: GRID_MIN_HZ + (GRID_MAX_HZ - GRID_MIN_HZ) * t);
	}
}

/* Magnitude (dB) of one peaking biquad (RBJ cookbook) at every grid frequency. */
static void calc_band(Session *s, int band)
{
	double A = pow(10.0, s->level_db[band] / 40.0);
	double w0 = 2 * M_PI * band_hz[band] / s->srate;
	double alpha = sin(w0) / (2 * s->q);
	double b0 = 1 + alpha * A, b1 = -2 * cos(w0), b2 = 1 - alpha * A;
	double a0 = 1 + alpha / A, a1 = b1, a2 = 1 - alpha / A;
	for (int i = 0; i < NUM_GRID; i++) {
		double w = 2 * M_PI * s->grid_hz[i] / s->srate;
		double c1 = cos(w), s1 = sin(w), c2 = cos(2 * w), s2 = sin(2 * w);
		double nr = b0 + b1 * c1 + b2 * c2, ni = -(b1 * s1 + b2 * s2);
		double dr = a0 + a1 * c1 + a2 * c2, di = -(a1 * s1 + a2 * s2);
		s->band_rsp_db[band][i] = (float)(10 * log10((nr * nr + ni * ni) / (dr * dr + di * di)));
	}
}

static void calc_all(Session *s)
{
	for (int b = 0; b < NUM_BANDS; b++)
		calc_band(s, b);
}

JNIEXPORT jlong JNICALL Java_com_belnefen_library_belnefenCore_libraryInit(JNIEnv *env, jobject obj, jint flags)
{
	Session *s = calloc(1, sizeof(Session));
	s->srate = 44100;
	s->enabled = 1;
	s->q = 1.4142137f;
	s->xscale = 1;
	make_grid(s);
	calc_all(s);
	return (jlong)(intptr_t)s;
}

JNIEXPORT jfloat JNICALL Java_com_belnefen_library_belnefenCore_sessionInitWithFormat(JNIEnv *env, jobject obj,
		jlong h, jfloat srate, jint app_handle, jint stream_type)
{
	S(h)->srate = srate;
	calc_all(S(h));
	return srate;
}

JNIEXPORT void JNICALL Java_com_belnefen_library_belnefenCore_libraryRelease(JNIEnv *env, jobject obj, jlong h)
{
	free(S(h));
}

JNIEXPORT void JNICALL Java_com_belnefen_library_belnefenCore_setEnablePreSRC(JNIEnv *env, jobject obj, jlong h, jboolean stage)
{
	S(h)->pre_src = stage;
}

JNIEXPORT void JNICALL Java_com_belnefen_library_belnefenCore_setSrcDecimation(JNIEnv *env, jobject obj, jlong h, jint order)
{
	S(h)->src_decimation = order;
}

JNIEXPORT void JNICALL Java_com_belnefen_library_belnefenCore_setEqType(JNIEnv *env, jobject obj, jlong h, jint type)
{
	S(h)->eq_type = type;
}

/* Takes effect at once: the band's response is recomputed with the current Q. */
JNIEXPORT void JNICALL Java_com_belnefen_library_belnefenCore_updateGeqLevel(JNIEnv *env, jobject obj,
		jlong h, jint index, jfloat gaindB)
{
	if (index < 0 || index >= NUM_BANDS)
		return;
	S(h)->level_db[index] = gaindB;
	calc_band(S(h), index);
}

JNIEXPORT void JNICALL Java_com_belnefen_library_belnefenCore_setEnableGEQ(JNIEnv *env, jobject obj, jlong h, jboolean on)
{
	S(h)->enabled = on;
}

JNIEXPORT void JNICALL Java_com_belnefen_library_belnefenCore_setGeqPreGaindB(JNIEnv *env, jobject obj, jlong h, jfloat gaindB)
{
	S(h)->preamp_db = gaindB;
}

JNIEXPORT jfloat JNICALL Java_com_belnefen_library_belnefenCore_getGeqLevel(JNIEnv *env, jobject obj, jlong h, jint index)
{
	if (index < 0 || index >= NUM_BANDS)
		return 0;
	return S(h)->level_db[index];
}

JNIEXPORT jfloat JNICALL Java_com_belnefen_library_belnefenCore_getGeqPresetLevel(JNIEnv *env, jobject obj,
		jlong h, jint index, jint preset)
{
	if (index < 0 || index >= NUM_BANDS || preset < 0 || preset >= NUM_PRESETS)
		return 0;
	return presets[preset][index];
}

/* Loads the preset's levels into the bands; returns 0, or -1 for an unknown preset. */
JNIEXPORT jfloat JNICALL Java_com_belnefen_library_belnefenCore_setGeqFactoryPreset(JNIEnv *env, jobject obj,
		jlong h, jint preset)
{
	if (preset < 0 || preset >= NUM_PRESETS)
		return -1;
	for (int b = 0; b < NUM_BANDS; b++)
		S(h)->level_db[b] = presets[preset][b];
	calc_all(S(h));
	return 0;
}

/* Stored only; the band responses pick it up at calcAllEqFreqZ (or a band's next level change). */
JNIEXPORT void JNICALL Java_com_belnefen_library_belnefenCore_setGeqQfactor(JNIEnv *env, jobject obj, jlong h, jfloat q)
{
	S(h)->q = q;
}

/* Number of band responses summed into the EQ response. */
JNIEXPORT jint JNICALL Java_com_belnefen_library_belnefenCore_getNumFreqRsp(JNIEnv *env, jobject obj, jlong h)
{
	return NUM_BANDS;
}

JNIEXPORT jint JNICALL Java_com_belnefen_library_belnefenCore_getFreqZNumGrid(JNIEnv *env, jobject obj, jlong h)
{
	return NUM_GRID;
}

/* Grid frequencies in Hz, as many as fit in the array. */
JNIEXPORT void JNICALL Java_com_belnefen_library_belnefenCore_getFreqZGrid(JNIEnv *env, jobject obj, jlong h, jfloatArray grid)
{
	jsize n = (*env)->GetArrayLength(env, grid);
	(*env)->SetFloatArrayRegion(env, grid, 0, n < NUM_GRID ? n : NUM_GRID, S(h)->grid_hz);
}

JNIEXPORT void JNICALL Java_com_belnefen_library_belnefenCore_setFreqRspXscale(JNIEnv *env, jobject obj, jlong h, jint xscale)
{
	S(h)->xscale = xscale;
	make_grid(S(h));
	calc_all(S(h));
}

/* The level (dB) added to every point of the EQ response: the preamp, or 0 with the EQ off. */
JNIEXPORT jfloat JNICALL Java_com_belnefen_library_belnefenCore_getFreqZoffset(JNIEnv *env, jobject obj, jlong h)
{
	return S(h)->enabled ? S(h)->preamp_db : 0;
}

JNIEXPORT void JNICALL Java_com_belnefen_library_belnefenCore_calcAllEqFreqZ(JNIEnv *env, jobject obj, jlong h)
{
	calc_all(S(h));
}

/* EQ response in dB at the first numEqGrid grid points: preamp plus the ten bands, or flat 0 dB
 * with the EQ off. */
JNIEXPORT void JNICALL Java_com_belnefen_library_belnefenCore_getEqFreqZ(JNIEnv *env, jobject obj,
		jlong h, jfloatArray freqZ, jint numEqGrid)
{
	Session *s = S(h);
	float rsp[NUM_GRID];
	jsize n = (*env)->GetArrayLength(env, freqZ);
	if (n > numEqGrid)
		n = numEqGrid;
	if (n > NUM_GRID)
		n = NUM_GRID;
	if (n <= 0)
		return;
	for (int i = 0; i < n; i++) {
		rsp[i] = 0;
		if (s->enabled) {
			rsp[i] = s->preamp_db;
			for (int b = 0; b < NUM_BANDS; b++)
				rsp[i] += s->band_rsp_db[b][i];
		}
	}
	(*env)->SetFloatArrayRegion(env, freqZ, 0, n, rsp);
}
