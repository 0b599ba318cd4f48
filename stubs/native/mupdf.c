/*
 * Stand-in for the native library "mupdf" that magelements.MuPDFCore loads: the MuPDF renderer,
 * which is not rebuilt here. It renders no PDF. openFile opens any existing, readable file as a
 * document of one page with a fixed page size (PAGE_WIDTH x PAGE_HEIGHT). drawPage answers with a
 * task id at once and draws on a thread of its own: the page is white (transparent if asked)
 * with a black border, and the asked part of it goes into the bitmap through Bitmap.setPixels;
 * then it calls MuPDFCore's registered static callback (renderingFinished, or
 * renderingEntireFinished for an entire page) with the bitmap, unless stopRendering cancelled
 * the task. No links, no outline, no password, and search finds nothing.
 */
#include <jni.h>
#include <pthread.h>
#include <stdio.h>
#include <stdlib.h>

#define PAGE_WIDTH 595.0f
#define PAGE_HEIGHT 842.0f
#define WHITE ((jint) 0xFFFFFFFF)
#define BLACK ((jint) 0xFF000000)

#define CORE(name) Java_com_zenratra_keosklib_magelements_MuPDFCore_##name

/* documents: docID n is entry n - 1; 0 is never an id, since openFile answers 0 for a failure */
typedef struct {
    int open;
    int pageLoaded;
} Document;

/* a render task under way */
typedef struct Task {
    int id;
    int docID;
    jobject bitmap; /* global reference */
    jmethodID setPixels;
    int sizeX, sizeY, patchX, patchY, patchW, patchH;
    float scale;
    int isTransparent;
    int renderEntire;
    int cancelled;
    struct Task *next;
} Task;

static JavaVM *sVm;
static pthread_mutex_t sLock = PTHREAD_MUTEX_INITIALIZER;
static Document *sDocs;
static int sDocCount;
static Task *sTasks;
static int sLastTaskID;

static jclass sCoreClass;
static jmethodID sRenderCallback;
static jmethodID sRenderEntireCallback;
static jclass sArrayListClass;
static jmethodID sArrayListInit;

JNIEXPORT jint JNICALL JNI_OnLoad(JavaVM *vm, void *reserved) {
    sVm = vm;
    return JNI_VERSION_1_6;
}

/* the document for docID, or NULL where none is open; call with sLock held */
static Document *document(int docID) {
    if (docID < 1 || docID > sDocCount || !sDocs[docID - 1].open) {
        return NULL;
    }
    return &sDocs[docID - 1];
}

static jboolean registerCallback(JNIEnv *env, jobject thiz, jstring name, const char *signature,
        jmethodID *target) {
    if (sCoreClass == NULL) {
        sCoreClass = (jclass) (*env)->NewGlobalRef(env, (*env)->GetObjectClass(env, thiz));
    }
    const char *methodName = (*env)->GetStringUTFChars(env, name, NULL);
    *target = (*env)->GetStaticMethodID(env, sCoreClass, methodName, signature);
    (*env)->ReleaseStringUTFChars(env, name, methodName);
    if (*target == NULL) {
        (*env)->ExceptionClear(env);
        return JNI_FALSE;
    }
    return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL CORE(registerStaticRenderCallback)(JNIEnv *env, jobject thiz, jstring name) {
    return registerCallback(env, thiz, name,
            "(IILandroid/graphics/Bitmap;IIIIIIFZLjava/util/ArrayList;Ljava/util/ArrayList;)I",
            &sRenderCallback);
}

JNIEXPORT jboolean JNICALL CORE(registerStaticRenderEntireCallback)(JNIEnv *env, jobject thiz, jstring name) {
    return registerCallback(env, thiz, name, "(IILandroid/graphics/Bitmap;)I", &sRenderEntireCallback);
}

JNIEXPORT jint JNICALL CORE(openFile)(JNIEnv *env, jclass clazz, jstring filename) {
    const char *path = (*env)->GetStringUTFChars(env, filename, NULL);
    FILE *file = fopen(path, "rb");
    (*env)->ReleaseStringUTFChars(env, filename, path);
    if (file == NULL) {
        return 0;
    }
    fclose(file);
    pthread_mutex_lock(&sLock);
    Document *docs = realloc(sDocs, (sDocCount + 1) * sizeof(Document));
    int docID = 0;
    if (docs != NULL) {
        sDocs = docs;
        sDocs[sDocCount].open = 1;
        sDocs[sDocCount].pageLoaded = 0;
        docID = ++sDocCount;
    }
    pthread_mutex_unlock(&sLock);
    return docID;
}

JNIEXPORT jint JNICALL CORE(countPagesInternal)(JNIEnv *env, jclass clazz, jint docID) {
    pthread_mutex_lock(&sLock);
    int pages = document(docID) != NULL ? 1 : 0;
    pthread_mutex_unlock(&sLock);
    return pages;
}

JNIEXPORT void JNICALL CORE(gotoPageInternal)(JNIEnv *env, jclass clazz, jint page, jint docID) {
    pthread_mutex_lock(&sLock);
    Document *doc = document(docID);
    if (doc != NULL && page == 0) {
        doc->pageLoaded = 1;
    }
    pthread_mutex_unlock(&sLock);
}

JNIEXPORT jboolean JNICALL CORE(isPageThere)(JNIEnv *env, jclass clazz, jint docID) {
    pthread_mutex_lock(&sLock);
    Document *doc = document(docID);
    jboolean there = doc != NULL && doc->pageLoaded;
    pthread_mutex_unlock(&sLock);
    return there;
}

JNIEXPORT jfloat JNICALL CORE(getPageWidth)(JNIEnv *env, jclass clazz, jint docID) {
    return CORE(isPageThere)(env, clazz, docID) ? PAGE_WIDTH : 0.0f;
}

JNIEXPORT jfloat JNICALL CORE(getPageHeight)(JNIEnv *env, jclass clazz, jint docID) {
    return CORE(isPageThere)(env, clazz, docID) ? PAGE_HEIGHT : 0.0f;
}

/* cancels the tasks of docID, or of every document for docID 0; call with sLock held */
static void cancelTasks(int docID) {
    for (Task *task = sTasks; task != NULL; task = task->next) {
        if (docID == 0 || task->docID == docID) {
            task->cancelled = 1;
        }
    }
}

JNIEXPORT void JNICALL CORE(stopRendering)(JNIEnv *env, jclass clazz, jint docID) {
    pthread_mutex_lock(&sLock);
    cancelTasks(docID);
    pthread_mutex_unlock(&sLock);
}

JNIEXPORT void JNICALL CORE(destroying)(JNIEnv *env, jclass clazz) {
    pthread_mutex_lock(&sLock);
    cancelTasks(0);
    for (int i = 0; i < sDocCount; i++) {
        sDocs[i].open = 0;
    }
    pthread_mutex_unlock(&sLock);
}

/* the page drawn at sizeX x sizeY, cut to the task's patch, into the bitmap */
static void render(JNIEnv *env, Task *task) {
    int border = task->sizeX / 100 > 1 ? task->sizeX / 100 : 1;
    jint background = task->isTransparent ? 0 : WHITE;
    jint *pixels = malloc((size_t) task->patchW * task->patchH * sizeof(jint));
    jintArray array = (*env)->NewIntArray(env, task->patchW * task->patchH);
    if (pixels == NULL || array == NULL) {
        free(pixels);
        return;
    }
    for (int y = 0; y < task->patchH; y++) {
        int pageY = task->patchY + y;
        for (int x = 0; x < task->patchW; x++) {
            int pageX = task->patchX + x;
            int onBorder = pageX < border || pageX >= task->sizeX - border
                    || pageY < border || pageY >= task->sizeY - border;
            pixels[y * task->patchW + x] = onBorder ? BLACK : background;
        }
    }
    (*env)->SetIntArrayRegion(env, array, 0, task->patchW * task->patchH, pixels);
    free(pixels);
    (*env)->CallVoidMethod(env, task->bitmap, task->setPixels, array, 0, task->patchW, 0, 0,
            task->patchW, task->patchH);
    (*env)->DeleteLocalRef(env, array);
}

static void *renderThread(void *arg) {
    Task *task = arg;
    JNIEnv *env;
    if ((*sVm)->AttachCurrentThreadAsDaemon(sVm, (void **) &env, NULL) != JNI_OK) {
        return NULL;
    }
    render(env, task);
    if ((*env)->ExceptionCheck(env)) {
        (*env)->ExceptionDescribe(env);
    }

    pthread_mutex_lock(&sLock);
    for (Task **link = &sTasks; *link != NULL; link = &(*link)->next) {
        if (*link == task) {
            *link = task->next;
            break;
        }
    }
    int cancelled = task->cancelled;
    pthread_mutex_unlock(&sLock);

    /* called without sLock: the callbacks wait for MuPDFCore's lock, under which stopRendering runs */
    if (!cancelled && task->renderEntire && sRenderEntireCallback != NULL) {
        jvalue args[3];
        args[0].i = task->docID;
        args[1].i = task->id;
        args[2].l = task->bitmap;
        (*env)->CallStaticIntMethodA(env, sCoreClass, sRenderEntireCallback, args);
    } else if (!cancelled && !task->renderEntire && sRenderCallback != NULL) {
        jobject textRects = (*env)->NewObject(env, sArrayListClass, sArrayListInit);
        jobject imageRects = (*env)->NewObject(env, sArrayListClass, sArrayListInit);
        jvalue args[13];
        args[0].i = task->docID;
        args[1].i = task->id;
        args[2].l = task->bitmap;
        args[3].i = task->sizeX;
        args[4].i = task->sizeY;
        args[5].i = task->patchX;
        args[6].i = task->patchY;
        args[7].i = task->patchW;
        args[8].i = task->patchH;
        args[9].f = task->scale;
        args[10].z = task->isTransparent ? JNI_TRUE : JNI_FALSE;
        args[11].l = textRects;
        args[12].l = imageRects;
        (*env)->CallStaticIntMethodA(env, sCoreClass, sRenderCallback, args);
    }
    if ((*env)->ExceptionCheck(env)) {
        (*env)->ExceptionDescribe(env);
    }
    (*env)->DeleteGlobalRef(env, task->bitmap);
    free(task);
    (*sVm)->DetachCurrentThread(sVm);
    return NULL;
}

JNIEXPORT jint JNICALL CORE(drawPage)(JNIEnv *env, jclass clazz, jobject bitmap,
        jint sizeX, jint sizeY, jint patchX, jint patchY, jint patchW, jint patchH,
        jint docID, jfloat scale, jint isTransparent, jint renderEntire) {
    if (sArrayListClass == NULL) {
        sArrayListClass = (jclass) (*env)->NewGlobalRef(env, (*env)->FindClass(env, "java/util/ArrayList"));
        sArrayListInit = (*env)->GetMethodID(env, sArrayListClass, "<init>", "()V");
    }
    jclass bitmapClass = (*env)->GetObjectClass(env, bitmap);
    jint width = (*env)->CallIntMethod(env, bitmap, (*env)->GetMethodID(env, bitmapClass, "getWidth", "()I"));
    jint height = (*env)->CallIntMethod(env, bitmap, (*env)->GetMethodID(env, bitmapClass, "getHeight", "()I"));

    Task *task = calloc(1, sizeof(Task));
    if (task == NULL) {
        return 0;
    }
    task->docID = docID;
    task->bitmap = (*env)->NewGlobalRef(env, bitmap);
    task->setPixels = (*env)->GetMethodID(env, bitmapClass, "setPixels", "([IIIIIII)V");
    task->sizeX = sizeX;
    task->sizeY = sizeY;
    task->patchX = patchX;
    task->patchY = patchY;
    task->patchW = patchW < width ? patchW : width;
    task->patchH = patchH < height ? patchH : height;
    task->scale = scale;
    task->isTransparent = isTransparent;
    task->renderEntire = renderEntire;

    pthread_mutex_lock(&sLock);
    task->id = ++sLastTaskID;
    /* a document that is not open gives a task that is cancelled from the start */
    task->cancelled = document(docID) == NULL;
    task->next = sTasks;
    sTasks = task;
    pthread_mutex_unlock(&sLock);
    int id = task->id;

    pthread_t thread;
    pthread_attr_t attr;
    pthread_attr_init(&attr);
    pthread_attr_setdetachstate(&attr, PTHREAD_CREATE_DETACHED);
    if (pthread_create(&thread, &attr, renderThread, task) != 0) {
        pthread_mutex_lock(&sLock);
        sTasks = task->next;
        pthread_mutex_unlock(&sLock);
        (*env)->DeleteGlobalRef(env, task->bitmap);
        free(task);
    }
    pthread_attr_destroy(&attr);
    return id;
}

JNIEXPORT jobjectArray JNICALL CORE(searchPage)(JNIEnv *env, jclass clazz, jstring text, jint docID) {
    return (*env)->NewObjectArray(env, 0, (*env)->FindClass(env, "android/graphics/RectF"), NULL);
}

JNIEXPORT jint JNICALL CORE(getPageLink)(JNIEnv *env, jclass clazz, jint page, jfloat x, jfloat y, jint docID) {
    return -1;
}

JNIEXPORT jobjectArray JNICALL CORE(getPageLinksInternal)(JNIEnv *env, jclass clazz, jint page, jint docID) {
    return (*env)->NewObjectArray(env, 0,
            (*env)->FindClass(env, "com/zenratra/keosklib/magelements/LinkInfo"), NULL);
}

JNIEXPORT void JNICALL CORE(removePage)(JNIEnv *env, jclass clazz, jint pageNum) {
    /* no pages are kept, so none is let go */
}

JNIEXPORT jboolean JNICALL CORE(hasOutlineInternal)(JNIEnv *env, jclass clazz, jint docID) {
    return JNI_FALSE;
}

JNIEXPORT jobjectArray JNICALL CORE(getOutlineInternal)(JNIEnv *env, jclass clazz, jint docID) {
    return (*env)->NewObjectArray(env, 0,
            (*env)->FindClass(env, "com/zenratra/keosklib/magelements/OutlineItem"), NULL);
}

JNIEXPORT jboolean JNICALL CORE(needsPasswordInternal)(JNIEnv *env, jclass clazz, jint docID) {
    return JNI_FALSE;
}

JNIEXPORT jboolean JNICALL CORE(authenticatePasswordInternal)(JNIEnv *env, jclass clazz, jstring password, jint docID) {
    /* no document needs a password, so an open one is unlocked already */
    return CORE(countPagesInternal)(env, clazz, docID) > 0;
}
