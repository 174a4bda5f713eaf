// JNI side of mic.cv.spark.BoW: one bag-of-words histogram per image, counting for each cluster the
// image's features whose nearest cluster it is.
#include <jni.h>
#include <algorithm>
#include <cstdio>
#include <map>
#include <mutex>
#include <string>
#include "features.pb.h"

using namespace tj::mic::cv::features;

static void Append(JNIEnv *env, std::string &str, jbyteArray data, jint len)
{
	size_t nOld = str.size();
	str.resize(nOld + len);
	env->GetByteArrayRegion(data, 0, len, (jbyte *)&str[nOld]);
}

// Index of the cluster nearest to fea by squared Euclidean distance over datFea; -1 for none.
static int Nearest(const Clusters &clts, const Feature &fea)
{
	int iBest = -1;
	float fBest = 0;
	for(int i = 0; i < clts.fea_size(); ++i) {
		const Feature &c = clts.fea(i);
		float fDist = 0;
		for(int j = 0; j < c.datfea_size() && j < fea.datfea_size(); ++j)
			fDist += (c.datfea(j) - fea.datfea(j)) * (c.datfea(j) - fea.datfea(j));
		if(iBest < 0 || fDist < fBest) {
			iBest = i;
			fBest = fDist;
		}
	}
	return iBest;
}

// One state per bowId; several ids live at once, on different threads.
struct BowState {
	std::string m_strClusters;
	std::string m_strFeatures;
	Clusters m_clusters;
	bool m_bParsed = false;
	HistogramFile m_res;
	std::string m_strRes;
	size_t m_nResPos = 0;
};
static std::map<int, BowState> g_mapStates;
static std::mutex g_mutex;

static BowState &State(int bowId)
{
	std::lock_guard<std::mutex> lock(g_mutex);
	return g_mapStates[bowId];
}

extern "C" {

JNIEXPORT jint JNICALL Java_mic_cv_spark_BoW_InitBoW(JNIEnv *, jclass, jint bowId, jint)
{
	std::lock_guard<std::mutex> lock(g_mutex);
	g_mapStates.erase(bowId);
	g_mapStates[bowId];
	return 0;
}

JNIEXPORT jboolean JNICALL Java_mic_cv_spark_BoW_PushClusterData(JNIEnv *env, jclass, jint bowId, jbyteArray data, jint len)
{
	Append(env, State(bowId).m_strClusters, data, len);
	return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL Java_mic_cv_spark_BoW_PushFeatureData(JNIEnv *env, jclass, jint bowId, jbyteArray data, jint len)
{
	Append(env, State(bowId).m_strFeatures, data, len);
	return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL Java_mic_cv_spark_BoW_RunBoW(JNIEnv *, jclass, jint bowId, jboolean)
{
	BowState &s = State(bowId);
	if(!s.m_bParsed)
		s.m_bParsed = s.m_clusters.ParseFromString(s.m_strClusters) && s.m_clusters.fea_size() > 0;
	ImgFeatureFile file;
	bool bParsed = s.m_bParsed && file.ParseFromString(s.m_strFeatures);
	s.m_strFeatures.clear();
	if(!bParsed) {
		printf("BoW %d: the %s do not parse\n", bowId, s.m_bParsed ? "features" : "clusters");
		return JNI_FALSE;
	}
	for(const ImgFeature &img : file.imgfea()) {
		ImgHistogram *pHgm = s.m_res.add_imghgm();
		pHgm->set_imgname(img.imgname());
		pHgm->mutable_hgm()->Resize(s.m_clusters.fea_size(), 0);
		for(const Feature &fea : img.fea()) {
			int k = Nearest(s.m_clusters, fea);
			pHgm->set_hgm(k, pHgm->hgm(k) + 1);
		}
	}
	return JNI_TRUE;
}

JNIEXPORT jint JNICALL Java_mic_cv_spark_BoW_GetBowResult(JNIEnv *env, jclass, jint bowId, jbyteArray buf, jint len)
{
	BowState &s = State(bowId);
	if(0 == s.m_nResPos)
		s.m_res.SerializeToString(&s.m_strRes);
	jint nLen = std::min((size_t)len, s.m_strRes.size() - s.m_nResPos);
	if(0 == nLen) {
		std::lock_guard<std::mutex> lock(g_mutex);
		g_mapStates.erase(bowId);
		return 0;
	}
	env->SetByteArrayRegion(buf, 0, nLen, (const jbyte *)s.m_strRes.data() + s.m_nResPos);
	s.m_nResPos += nLen;
	return nLen;
}

}
