/*
 * A stand-in for the native spectrometerDSP library that rallaro.spectrometerdsp.DSPActivity loads
 * (System.loadLibrary("spectrometerDSP")). It implements the two native methods DSPActivity calls.
 *
 * What it reads from the calibration vectors it is handed:
 *   wl_corr.cal (wlCorr of spectrumInitialization): the output grid, {first nm, last nm, step nm},
 *     ascending; e.g. {1300, 2550, 5} gives 251 points.
 *   c2x.cal (c2x of getSpectrum): the optical path difference of interferogram sample n in nm, as
 *     polynomial coefficients in n, lowest first; e.g. {0, 550} for 550 nm steps (the mock
 *     interferograms in res/raw are sampled so).
 * The other vectors (param.conf, corr, wavelength_corr, optical LPFs, self-apodization envelope) are
 * accepted and not used.
 *
 * The spectrum is the magnitude of the Fourier transform of the interferogram (mean removed),
 * evaluated at the wavenumber 1/lambda of each grid point. Trailing zeros of the interferogram
 * array are padding, not samples. Both methods return true on failure, as DSPActivity expects.
 */
#include <jni.h>
#include <math.h>
#include <stdlib.h>

static double grid_first, grid_step;
static int grid_count;

JNIEXPORT jboolean JNICALL Java_rallaro_spectrometerdsp_DSPActivity_spectrumInitialization(
        JNIEnv *env, jobject self, jboolean isCorrection, jdoubleArray paramConf, jint paramConfLength,
        jdoubleArray wlCorr, jint wlCorrLength, jintArray spectrumLength) {
    double g[3];
    if (wlCorrLength < 3) return JNI_TRUE;
    (*env)->GetDoubleArrayRegion(env, wlCorr, 0, 3, g);
    if (g[2] <= 0 || g[1] < g[0]) return JNI_TRUE;
    grid_first = g[0];
    grid_step = g[2];
    grid_count = (int) floor((g[1] - g[0]) / g[2] + 0.5) + 1;
    jint len = grid_count;
    (*env)->SetIntArrayRegion(env, spectrumLength, 0, 1, &len);
    return JNI_FALSE;
}

JNIEXPORT jboolean JNICALL Java_rallaro_spectrometerdsp_DSPActivity_getSpectrum(
        JNIEnv *env, jobject self, jdoubleArray c2xArr, jint c2xLength, jdoubleArray f1, jint f1Length,
        jdoubleArray pass, jint passLength, jdoubleArray interferogramArr, jdoubleArray wavelengthCorr,
        jdoubleArray selfApodization, jdoubleArray corr, jdoubleArray wavelengthArr, jdoubleArray spectrumArr,
        jintArray spectrumArrLength) {
    jsize n = (*env)->GetArrayLength(env, interferogramArr);
    jsize cap = (*env)->GetArrayLength(env, wavelengthArr);
    if ((*env)->GetArrayLength(env, spectrumArr) < cap) cap = (*env)->GetArrayLength(env, spectrumArr);
    if (grid_count < 1 || grid_count > cap || c2xLength < 1) return JNI_TRUE;
    double *v = malloc(sizeof(double) * (2 * n + c2xLength)), *x = v + n, *c2x = x + n;
    (*env)->GetDoubleArrayRegion(env, interferogramArr, 0, n, v);
    (*env)->GetDoubleArrayRegion(env, c2xArr, 0, c2xLength, c2x);
    while (n > 0 && v[n - 1] == 0) n--;
    if (n == 0) { free(v); return JNI_TRUE; }

    double mean = 0;
    for (jsize i = 0; i < n; i++) mean += v[i];
    mean /= n;
    for (jsize i = 0; i < n; i++) {
        v[i] -= mean;
        x[i] = 0;
        for (jint j = c2xLength - 1; j >= 0; j--) x[i] = x[i] * i + c2x[j];
    }

    for (jint k = 0; k < grid_count; k++) {
        double wl = grid_first + k * grid_step, re = 0, im = 0;
        for (jsize i = 0; i < n; i++) {
            re += v[i] * cos(2 * M_PI * x[i] / wl);
            im -= v[i] * sin(2 * M_PI * x[i] / wl);
        }
        double amplitude = sqrt(re * re + im * im);
        (*env)->SetDoubleArrayRegion(env, wavelengthArr, k, 1, &wl);
        (*env)->SetDoubleArrayRegion(env, spectrumArr, k, 1, &amplitude);
    }
    free(v);
    jint len = grid_count;
    (*env)->SetIntArrayRegion(env, spectrumArrLength, 0, 1, &len);
    return JNI_FALSE;
}
