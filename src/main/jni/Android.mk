LOCAL_PATH := $(call my-dir)
include $(CLEAR_VARS)
LOCAL_MODULE := waterwave
LOCAL_SRC_FILES := waterwave.c
LOCAL_LDLIBS := -lGLESv2 -lm
include $(BUILD_SHARED_LIBRARY)
