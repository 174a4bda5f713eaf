// JNI side of mic.cv.spark.ClustersInit, which samples initial clusters from feature files, and of
// mic.cv.spark.Clustering, which runs one k-means pass: every feature is added into the sum of its
// nearest cluster, with a count per cluster, and the Java side makes the means.
#include <jni.h>
#include <algorithm>
#include <cstdio>
#include <map>
#include <mutex>
#include <numeric>
#include <random>
#include <string>
#include <vector>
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

// One map task of ClustersInit pushes, extracts and pulls on its own thread.
struct ClustersSample {
	std::string m_strFile;
	std::vector<std::string> m_vecFea;
	size_t m_iNext = 0;
};
static thread_local ClustersSample g_sample;

// Clustering keeps one state per id; several ids live at once, on different threads.
struct ClusteringState {
	std::string m_strClusters;
	std::string m_strFeatures;
	Clusters m_clusters;
	bool m_bParsed = false;
	ClustersEx m_res;
	std::string m_strRes;
	size_t m_nResPos = 0;
};
static std::map<int, ClusteringState> g_mapStates;
static std::mutex g_mutex;

static ClusteringState &State(int cltsId)
{
	std::lock_guard<std::mutex> lock(g_mutex);
	return g_mapStates[cltsId];
}

extern "C" {

JNIEXPORT jboolean JNICALL Java_mic_cv_spark_ClustersInit_pushFeaturesData(JNIEnv *env, jclass, jbyteArray data, jint len, jint blockIndex)
{
	if(0 == blockIndex)
		g_sample.m_strFile.clear();
	Append(env, g_sample.m_strFile, data, len);
	return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL Java_mic_cv_spark_ClustersInit_extractFeature(JNIEnv *, jclass, jint numFeaPerFile)
{
	ImgFeatureFile file;
	bool bParsed = file.ParseFromString(g_sample.m_strFile);
	g_sample.m_strFile.clear();
	g_sample.m_vecFea.clear();
	g_sample.m_iNext = 0;
	std::vector<const Feature *> vecAll;
	for(int i = 0; bParsed && i < file.imgfea_size(); ++i)
		for(const Feature &fea : file.imgfea(i).fea())
			vecAll.push_back(&fea);
	if(vecAll.empty()) {
		printf("no feature to sample, the file %s\n", bParsed ? "holds none" : "does not parse");
		return JNI_FALSE;
	}
	// A random order of all features, taken from its start: distinct while the file has enough.
	std::vector<size_t> vecOrder(vecAll.size());
	std::iota(vecOrder.begin(), vecOrder.end(), 0);
	std::shuffle(vecOrder.begin(), vecOrder.end(), std::mt19937(std::random_device()()));
	for(int i = 0; i < numFeaPerFile; ++i)
		g_sample.m_vecFea.push_back(vecAll[vecOrder[i % vecOrder.size()]]->SerializeAsString());
	return JNI_TRUE;
}

JNIEXPORT jbyteArray JNICALL Java_mic_cv_spark_ClustersInit_getFeatureData(JNIEnv *env, jclass)
{
	if(g_sample.m_iNext >= g_sample.m_vecFea.size())
		return NULL;
	const std::string &str = g_sample.m_vecFea[g_sample.m_iNext++];
	jbyteArray data = env->NewByteArray(str.size());
	env->SetByteArrayRegion(data, 0, str.size(), (const jbyte *)str.data());
	return data;
}

JNIEXPORT jint JNICALL Java_mic_cv_spark_Clustering_InitClustering(JNIEnv *, jclass, jint cltsId, jint)
{
	std::lock_guard<std::mutex> lock(g_mutex);
	g_mapStates.erase(cltsId);
	g_mapStates[cltsId];
	return 0;
}

JNIEXPORT jboolean JNICALL Java_mic_cv_spark_Clustering_PushClusterData(JNIEnv *env, jclass, jint cltsId, jbyteArray data, jint len)
{
	Append(env, State(cltsId).m_strClusters, data, len);
	return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL Java_mic_cv_spark_Clustering_PushFeatureData(JNIEnv *env, jclass, jint cltsId, jbyteArray data, jint len)
{
	Append(env, State(cltsId).m_strFeatures, data, len);
	return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL Java_mic_cv_spark_Clustering_PartialClustering(JNIEnv *, jclass, jint cltsId, jboolean)
{
	ClusteringState &s = State(cltsId);
	if(!s.m_bParsed)
		s.m_bParsed = s.m_clusters.ParseFromString(s.m_strClusters) && s.m_clusters.fea_size() > 0;
	ImgFeatureFile file;
	bool bParsed = s.m_bParsed && file.ParseFromString(s.m_strFeatures);
	s.m_strFeatures.clear();
	if(!bParsed) {
		printf("partial clustering %d: the %s do not parse\n", cltsId, s.m_bParsed ? "features" : "clusters");
		return JNI_FALSE;
	}
	Clusters *pSum = s.m_res.mutable_cltsdat();
	if(0 == pSum->fea_size()) {
		pSum->set_numfea(s.m_clusters.fea_size());
		pSum->set_numdim(s.m_clusters.numdim());
		for(const Feature &c : s.m_clusters.fea()) {
			pSum->add_fea()->mutable_datfea()->Resize(c.datfea_size(), 0.f);
			s.m_res.add_cltscnt(0);
		}
	}
	for(const ImgFeature &img : file.imgfea())
		for(const Feature &fea : img.fea()) {
			int k = Nearest(s.m_clusters, fea);
			Feature *pClt = pSum->mutable_fea(k);
			for(int j = 0; j < pClt->datfea_size() && j < fea.datfea_size(); ++j)
				pClt->set_datfea(j, pClt->datfea(j) + fea.datfea(j));
			s.m_res.set_cltscnt(k, s.m_res.cltscnt(k) + 1);
		}
	return JNI_TRUE;
}

JNIEXPORT jint JNICALL Java_mic_cv_spark_Clustering_GetPartialResult(JNIEnv *env, jclass, jint cltsId, jbyteArray res, jint resBufLen)
{
	ClusteringState &s = State(cltsId);
	if(0 == s.m_nResPos)
		s.m_res.SerializeToString(&s.m_strRes);
	jint nLen = std::min((size_t)resBufLen, s.m_strRes.size() - s.m_nResPos);
	if(0 == nLen) {
		std::lock_guard<std::mutex> lock(g_mutex);
		g_mapStates.erase(cltsId);
		return 0;
	}
	env->SetByteArrayRegion(res, 0, nLen, (const jbyte *)s.m_strRes.data() + s.m_nResPos);
	s.m_nResPos += nLen;
	return nLen;
}

}
