/*
 * The native library that ElsaVo loads out of its jar: built from this source into
 * linux/tm1ulib<data model>.so on Linux and windows/elsavo<data model>.dll on Windows.
 */
#include <jni.h>
#include <limits.h>
#include <locale.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#ifdef _WIN32
#include <windows.h>
#include <shellapi.h>
#endif

/* The server falls back to ISO-8859-1 when it can't take the locale from the environment. */
static int isDefaultLocale(void)
{
   const char *name = setlocale(LC_ALL, "");

   return name == NULL || strcmp(name, "C") == 0 || strcmp(name, "POSIX") == 0;
}

JNIEXPORT jboolean JNICALL Java_elsavo_ElsaVo_isTM1DefaultLocale(JNIEnv *env, jclass cls)
{
   return isDefaultLocale() ? JNI_TRUE : JNI_FALSE;
}

/* Whether the server's character set holds the code point. */
static int isLocal(unsigned long cp, int bIsoLatin1)
{
   char buf[MB_LEN_MAX];

   if (bIsoLatin1)
      return cp <= 0xFF;
   wctomb(NULL, 0);
   return wctomb(buf, (wchar_t) cp) >= 0;
}

/* Writes each character that the server's character set can't hold as U+ and its code point. */
JNIEXPORT jstring JNICALL Java_elsavo_FileDecompressor_utf16ToLocal(JNIEnv *env, jobject obj, jstring wstrArg)
{
   jsize len = (*env)->GetStringLength(env, wstrArg);
   const jchar *in = (*env)->GetStringChars(env, wstrArg, NULL);
   jchar *out = malloc((6 * len + 1) * sizeof(jchar));
   int bIsoLatin1 = isDefaultLocale();
   jsize i, n = 0;
   int units;
   jstring result;

   for (i = 0; i < len; i += units) {
      unsigned long cp = in[i];

      units = 1;
      if (cp >= 0xD800 && cp <= 0xDBFF && i + 1 < len && in[i + 1] >= 0xDC00 && in[i + 1] <= 0xDFFF) {
         cp = 0x10000 + ((cp - 0xD800) << 10) + (in[i + 1] - 0xDC00);
         units = 2;
      }
      if (isLocal(cp, bIsoLatin1)) {
         memcpy(out + n, in + i, units * sizeof(jchar));
         n += units;
      } else {
         char hex[16];
         int k, m = sprintf(hex, "U+%04lX", cp);

         for (k = 0; k < m; ++k)
            out[n++] = (jchar) hex[k];
      }
   }
   (*env)->ReleaseStringChars(env, wstrArg, in);
   result = (*env)->NewString(env, out, n);
   free(out);
   return result;
}

#ifdef _WIN32
/* Every entry of the process's command line, as Unicode. */
JNIEXPORT jobjectArray JNICALL Java_elsavo_ElsaVo_getUnicodeArgs(JNIEnv *env, jclass cls)
{
   int argc, i;
   LPWSTR *argv = CommandLineToArgvW(GetCommandLineW(), &argc);
   jobjectArray args;

   if (argv == NULL)
      return NULL;
   args = (*env)->NewObjectArray(env, argc, (*env)->FindClass(env, "java/lang/String"), NULL);
   for (i = 0; i < argc; ++i)
      (*env)->SetObjectArrayElement(env, args, i, (*env)->NewString(env, (const jchar *) argv[i], (jsize) wcslen(argv[i])));
   LocalFree(argv);
   return args;
}
#endif
