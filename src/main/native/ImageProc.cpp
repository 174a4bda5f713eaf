// JNI side of mic.cv.spark.FeatureExtractor: decodes one image, finds its SIFT keypoints and
// descriptors, and hands them back as a serialized tj.mic.cv.features.ImgFeature.
#include <jni.h>
#include <algorithm>
#include <cstdio>
#include <string>
#include <vector>
#include <opencv2/core.hpp>
#include <opencv2/features2d.hpp>
#include <opencv2/imgcodecs.hpp>
#include "features.pb.h"

using namespace tj::mic::cv::features;

// Spark's local master runs several tasks at once on threads of one JVM, so each thread keeps its
// own extractor and the features of its last image.
struct ImageProc {
	cv::Ptr<cv::SIFT> m_sift;
	std::string m_strFea;
};
static thread_local ImageProc g_imgProc;

extern "C" {

JNIEXPORT void JNICALL Java_mic_cv_spark_FeatureExtractor_initImageProc(JNIEnv *, jobject, jint iFlagsImgProc)
{
	if(g_imgProc.m_sift.empty()) {
		printf("init. image proc, flags: %d\n", iFlagsImgProc);
		g_imgProc.m_sift = cv::SIFT::create();
	}
}

JNIEXPORT jint JNICALL Java_mic_cv_spark_FeatureExtractor_processImage(JNIEnv *env, jobject, jstring imgName, jbyteArray data, jint)
{
	jbyte *pData = env->GetByteArrayElements(data, NULL);
	cv::Mat img = cv::imdecode(cv::Mat(1, env->GetArrayLength(data), CV_8UC1, pData), cv::IMREAD_GRAYSCALE);
	env->ReleaseByteArrayElements(data, pData, JNI_ABORT);
	if(img.empty())
		return -1;

	std::vector<cv::KeyPoint> vecKeyPts;
	cv::Mat matDesc;
	g_imgProc.m_sift->detectAndCompute(img, cv::noArray(), vecKeyPts, matDesc);

	ImgFeature imgFea;
	const char *szName = env->GetStringUTFChars(imgName, NULL);
	imgFea.set_imgname(szName);
	env->ReleaseStringUTFChars(imgName, szName);
	imgFea.set_numfea(vecKeyPts.size());
	imgFea.set_numdim(g_imgProc.m_sift->descriptorSize());
	for(size_t i = 0; i < vecKeyPts.size(); ++i) {
		const cv::KeyPoint &kp = vecKeyPts[i];
		Feature *pFea = imgFea.add_fea();
		const float *pDesc = matDesc.ptr<float>(i);
		pFea->mutable_datfea()->Add(pDesc, pDesc + matDesc.cols);
		pFea->add_posfea(kp.pt.x);
		pFea->add_posfea(kp.pt.y);
		pFea->set_scale(kp.size);
		pFea->set_angle(kp.angle);
		// OpenCV packs the layer above the octave; the low byte is the signed octave.
		pFea->set_octave((signed char)(kp.octave & 0xFF));
	}
	imgFea.SerializeToString(&g_imgProc.m_strFea);
	return g_imgProc.m_strFea.size();
}

JNIEXPORT jint JNICALL Java_mic_cv_spark_FeatureExtractor_getImgFeature(JNIEnv *env, jobject, jbyteArray data)
{
	jsize nLen = std::min((size_t)env->GetArrayLength(data), g_imgProc.m_strFea.size());
	env->SetByteArrayRegion(data, 0, nLen, (const jbyte *)g_imgProc.m_strFea.data());
	return nLen;
}

}
