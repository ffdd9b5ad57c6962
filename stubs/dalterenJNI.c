/*
 * Stand-in for libdalterenJNI, the EasyCard reader's native library (a device). dalteren_exe
 * answers the request in <propertyPath>DALTEREN.REQ as the reader does: it writes
 * <propertyPath>DALTEREN.RES holding the request's fields and a result code in <T3900>, then an
 * empty <propertyPath>DALTEREN.RES.OK.
 */
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

static const char RESULT[] = "<T3900>0</T3900>\n";
static const char END[] = "</TRANS>";

static char *path_of(JNIEnv *env, jstring dir, const char *name) {
	const char *d = (*env)->GetStringUTFChars(env, dir, NULL);
	char *p = malloc(strlen(d) + strlen(name) + 1);
	strcpy(p, d);
	strcat(p, name);
	(*env)->ReleaseStringUTFChars(env, dir, d);
	return p;
}

static char *read_all(const char *path) {
	FILE *f = fopen(path, "rb");
	if (f == NULL)
		return NULL;
	fseek(f, 0, SEEK_END);
	long n = ftell(f);
	fseek(f, 0, SEEK_SET);
	char *text = malloc(n + 1);
	text[fread(text, 1, n, f)] = '\0';
	fclose(f);
	return text;
}

JNIEXPORT jint JNICALL Java_dalteren_dalteren_DALTEREN_dalteren_1exe(JNIEnv *env, jobject self,
		jstring propertyPath, jstring insideLog, jobject usbManager, jobject context) {
	char *reqPath = path_of(env, propertyPath, "DALTEREN.REQ");
	char *request = read_all(reqPath);
	free(reqPath);
	if (request == NULL)
		return -1;

	char *resPath = path_of(env, propertyPath, "DALTEREN.RES");
	FILE *res = fopen(resPath, "wb");
	if (res == NULL) {
		free(resPath);
		free(request);
		return -1;
	}
	/* The request's fields, then the result code inside the same TRANS element. */
	char *end = strstr(request, END);
	if (end == NULL) {
		fputs(request, res);
		fputs(RESULT, res);
	} else {
		fwrite(request, 1, end - request, res);
		fputs(RESULT, res);
		fputs(end, res);
	}
	fclose(res);
	free(request);

	char *okPath = path_of(env, propertyPath, "DALTEREN.RES.OK");
	FILE *ok = fopen(okPath, "wb");
	if (ok != NULL)
		fclose(ok);
	free(okPath);
	free(resPath);
	return 0;
}

JNIEXPORT jint JNICALL Java_dalteren_dalteren_DALTEREN_inDALTEREN_1InitialReader(JNIEnv *env, jobject self,
		jstring propertyPath, jstring insideLog, jobject context) {
	return 0;
}
