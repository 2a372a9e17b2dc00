/*
 * Gives a text document a fingerprint by matching its most frequent power terms against seeds
 * stored in MongoDB. extractByText pulls the terms and builds this document's own seed from the
 * top ones, whose MD5 is the default fingerprint. It loads stored seeds that share a term and
 * scores each against the full term set on a thread pool. A good enough match supplies the
 * fingerprint; otherwise the new seed is saved. Each call rewrites the instance's content, seed
 * map and trace buffer, so one instance handles one document at a time.
 */
package com.cylatra.fp;

import com.cylatra.tm.MD5Parser;
import com.cylatra.tm.enex.pt.PowerTermExtractor;
import com.mongodb.BasicDBObject;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.Vector;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

public class FingerPrint {

	/**
	 * Supplies the NLP setting, seed collection name, thread count and the maxThreshold and
	 * minThreshold limits.
	 */
	private FingerPrintSetting fingerPrintSetting;

	/**
	 * Builds the MD5 parser and power-term extractor once, so repeated extractions reuse them;
	 * exceptions from either constructor propagate.
	 */
	public FingerPrint(FingerPrintSetting fingerPrintSetting) throws Exception {
		this.fingerPrintSetting = fingerPrintSetting;
		md5Parser = new MD5Parser();
		powerTermExtractor = new PowerTermExtractor(fingerPrintSetting.powerTermNlpSetting);
	}

	private MD5Parser md5Parser;
	private PowerTermExtractor powerTermExtractor;
	/**
	 * Reloaded on every extraction. The key is passed to Comparer as the seed's md5, value[0] as
	 * its terms and value[1] as its counts.
	 */
	private HashMap<String, String[]> seedMap;

	private void loadSeedList(
			TreeSet<String> powerterm_result,
			String powerterm_seed)
			throws SQLException {

		//載入與文件有共同詞的種子
		this.seedMap = FingerPrintSetting.mongoDb.selectSeed(fingerPrintSetting.seedDbTableName,
				new BasicDBObject("powerterm_seed", new BasicDBObject("$in", powerterm_result)),
				new BasicDBObject("powerterm_seed", 1).append("seed_count", 1));
	}


	/**
	 * 產生文件指紋：與種子庫比對，回傳相符種子的 md5，若無則存入本文件的種子並回傳其 md5
	 * @param content
	 * @return
	 * @throws Exception 
	 */
	public String extractByText(String content) throws Exception {
		// A fresh buffer per call, so getFingerPrintPath reports only the latest document.
		fingerPrintPath = new StringBuffer();
		inputDocument(content);

		TreeMap<String, Integer> powerTerms = powerTermExtractor.extract(this.content);
		// A document with no power terms gets the fixed initial_md5, with no database access.
		if (powerTerms.isEmpty()) {
			fingerPrintPath.append("No power term; FingerPrint: " + initial_md5);
			return initial_md5;
		}

		// The seed is the maxThreshold most frequent terms; the sort is stable, so ties stay in
		// term order.
		ArrayList<Map.Entry<String, Integer>> ranked = new ArrayList<Map.Entry<String, Integer>>(powerTerms.entrySet());
		// For example, {a:3, b:5, c:3, d:1} with maxThreshold 2 ranks b, a, c, d. The seed is
		// "b,a" with counts ["5","3"], and a beats c because the TreeMap gave a first.
		ranked.sort((a, b) -> b.getValue() - a.getValue());
		ArrayList<String> seedTerms = new ArrayList<String>();
		ArrayList<String> seedCounts = new ArrayList<String>();
		for (Map.Entry<String, Integer> term : ranked.subList(0, Math.min(fingerPrintSetting.maxThreshold, ranked.size()))) {
			seedTerms.add(term.getKey());
			seedCounts.add(String.valueOf(term.getValue()));
		}
		String powerterm_seed = String.join(",", seedTerms);
		// The MD5 of the joined seed is the fingerprint if no stored seed matches well enough.
		String md5 = md5Parser.getMD5(powerterm_seed);
		fingerPrintPath.append("Seed: " + powerterm_seed + " (" + md5 + ")");

		// The full term set, not just the seed, is used both to query and to compare.
		TreeSet<String> powerterm_result = new TreeSet<String>(powerTerms.keySet());
		loadSeedList(powerterm_result, powerterm_seed);

		// A new pool per call, sized by the settings; it is shut down in the finally block even if
		// a comparison throws.
		ExecutorService pool = Executors.newFixedThreadPool(fingerPrintSetting.numOfCompareThread);
		Vector<String> best = null;
		try {
			ArrayList<Future<Vector<String>>> results = new ArrayList<Future<Vector<String>>>();
			for (Map.Entry<String, String[]> seed : seedMap.entrySet())
				results.add(pool.submit(new Comparer(seed.getValue()[0], seed.getValue()[1], seed.getKey(),
						String.join(",", powerterm_result))));
			for (Future<Vector<String>> result : results) {
				// get() blocks until that seed is scored, and rethrows a Comparer failure as an
				// ExecutionException, which aborts the whole extraction.
				Vector<String> compared = result.get();
				// debugMode is always true here, so every comparison is written to the trace.
				if (debugMode)
					fingerPrintPath.append("; Compared: " + compared.get(1) + " count " + compared.get(0) + " ratio " + compared.get(4));
				int count = Integer.parseInt(compared.get(0));
				// The higher integer score wins, and the similarity in element 4 only breaks ties.
				// Scores (4, 0.5), (4, 0.7), (3, 0.9) pick the second.
				if (best == null || count > Integer.parseInt(best.get(0)) || (count == Integer.parseInt(best.get(0))
						&& Double.parseDouble(compared.get(4)) > Double.parseDouble(best.get(4))))
					best = compared;
			}
		} finally {
			pool.shutdown();
		}

		// If no seed was loaded or the best score is below minThreshold, the document's own md5
		// stands. It is stored as a new seed unless a seed with that md5 was already among those
		// loaded.
		if (best != null && Integer.parseInt(best.get(0)) >= fingerPrintSetting.minThreshold)
			md5 = best.get(1);
		else if (!seedMap.containsKey(md5))
			FingerPrintSetting.mongoDb.Insert(fingerPrintSetting.seedDbTableName, new BasicDBObject("_id", md5)
					.append("powerterm_seed", seedTerms).append("seed_count", seedCounts));
		// The returned value always ends the trace, whichever branch produced it.
		fingerPrintPath.append("; FingerPrint: " + md5);
		return md5;
	}

	/**
	 * Returns the trace of the most recent extractByText call; the buffer exists only after the
	 * first such call.
	 */
	public String getFingerPrintPath() {
		return this.fingerPrintPath.toString();

	}

	/**
	 * Fingerprint returned for documents from which no power term is extracted.
	 */
	private String initial_md5 = "37a6259cc0c1dae299a7866489dff0bd";
	private StringBuffer fingerPrintPath;

	/**
	 * extractByText calls this itself, so calling it directly has no effect on the next
	 * extraction.
	 */
	public void inputDocument(String content){
		this.content = content;
	}

	private String content;
	private boolean debugMode = true;

	/**
	 * 計算目標與來源的相似度，回傳 [分數, md5, 來源, 來源計數, 附加結果]
	 */
	private static class Comparer implements
			Callable<Vector<String>> {

		/**
		 * Source and sourceCount are a stored seed's terms and counts, target is the document's
		 * comma-joined terms, and md5 identifies the seed.
		 */
		String source, sourceCount, target, md5;

		public Comparer(String source, String source_count, String md5,
				String target) {
			this.source = source;
			this.target = target;
			sourceCount = source_count;
			this.md5 = md5;
		}

		@Override
		public Vector<String> call() throws Exception {
			// Element 0 must parse as an int and element 4 as a double, because extractByText
			// ranks results by exactly those two.
			Vector<String> out = new Vector<String>();
			String[] result = CosineSimilarAlgorithm.getSimilarityScore(target,
					this.source, sourceCount);
			out.add(result[0]);
			out.add(md5);
			out.add(source);
			out.add(sourceCount);
			out.add(result[1]);
			return out;
		}
	}

	/**
	 * Fingerprints five sample news texts in turn with one instance, printing each result and then
	 * its trace before the next call replaces it.
	 */
	public static void main(String[] args) throws Exception {
		String doc1 = "宏達電明天(30日)將召開法說，市場聚焦第3季展望，外資巴黎證券指出，新HTC One銷售週期與規模縮減，恐致宏達電下半年營業利潤下跌，將目標價降至108元，並重申減碼。巴黎證券表示，新HTC One銷售週期遭到壓縮，在銷售規模縮減下，恐導致宏達電下半年營業利潤下跌，儘管宏達電在第2季營收季增幅度高達65%，但營業利益率(OPM)僅1.5%，且市場主流恐漸轉向中階機款的趨勢，營運面臨挑戰，將目標價由171元下調到108元，並重申減碼。巴黎證分別下調宏達電2013年和2014年獲利預估值52.4%與57.8%，調降後每股獲利分別為至5.55元和8.16元，也意味其股價還有下跌空間。巴黎證券表示，高階智慧型手機在全球面臨飽和危機，宏達電在高階機出貨占比高，售價超過美金500元的機款，估計超過總出貨的7成，在欠缺主流優勢及低階產品布局不足下，下半年營運比其他競爭者更為挑戰，儘管宏達電下半年持續積極推出許多新品搶市，但後續獲利能力不確定性，仍然存在。近期，宏達電已端出1款高階機款Butterfly s與2款中階機種One mini、Desire 500，消息指出，宏達電第3、4季也將端出代號T6的5.9吋新機與蝴蝶機二代，在市場擔憂高階機款漸趨飽和的氛圍下，宏達電能否持續點燃新機動能，備受關注。宏達電今天股價持續波動，盤中一度跌破170元，至169.5元，跌幅約2%，成交量近5000張，外資近3個交易日，已連續賣超宏達電4358張，雖然近月以來，宏達電股價已下跌24%，但近一周，宏達電股價則回溫近4%。";
		String doc2 = "近年宏達電（2498）主推系列機種的方向奏效，品牌印象逐步深植人心，高階Butterfly在亞太市場賣出好成績，新HTC One也在全球有一定的口碑。而在電信成熟市場的換機需求趨緩下，中階與入門款手機也需求提高下，宏達電現有Desire的中尺寸螢幕中階系列機種是否可以提升銷售量，仍備受關注。 今年第一季，全球最大的Android手機品牌廠三星就曾預警今年手機成長主力，將可能會出現在中階機款與新興市場；而從去年底的iPhone 5與今年第二季Android陣營的高階機種如Galaxy、Xperia系列手機銷售進度並不符合原先的預期，顯示三星擔憂的情況正逐步在發生。回到宏達電的身上，由於宏達電長久以來以高階機種最能深入消費者印象。在電信通路上，若是消費者要選擇空機價格300~500美元、或是低月租費的中價位手機，通常不會把HTC列入最優先的考慮。高階機種有帶動中階手機讓消費者感覺品質亦穩定的效果，而宏達電應該善用此種優勢。預計今年8月份在台灣市場率先推出的HTC One mini，就是這一項思考下的產品；藉由過去在4.7吋螢幕旗艦手機新HTC One的品牌號召力，能夠在荷包較不夠深的年輕人購機市場中爭取到目光。以北亞區為例，宏達電目前來自高階機種的營收比重大約超過7成以上，實際上，宏達電的高階手機頗受到消費者的歡迎與肯定。以台灣市場為例，不少智慧型手機用戶同時擁有兩支手機，高階機種的滲透率亦高，隨著這些電信成熟地區的高階機種換機飽和，而中階價位手機可以用來吸引2G手機用戶轉換到3G系統，也是接下來電信補貼的重心之一。雖然近年宏達電的銷售量沒有很大的成長，但是在高階機種上的經營已算是打下一定的基礎，如果在中階市場上更為強化，有機會壯大整體的銷售量。其實，就LTE技術與品牌廠的動向來看，未來的一年內，LTE將不全然一定跟高價劃上等號。LTE手機不一定售價會超過650美元，已經有部份亞洲品牌廠正在著手規劃單價低於300美元的入門級LTE手機，透過把觸控螢幕、拍照相機鏡頭等級降低，將4G LTE行動裝置的購買門檻再降低，主要目的，就是看準推動TD-LTE的大陸電信商需求；因為手機廠的努力，電信商也能夠更快且花更少的預算，就能推廣LTE網路系統。宏達電在能夠穩定零組件供應鏈的前提下，應該加速在中階系列的研發廣度，透過介面與平台的差異化，以迎接接下來新興市場的2G轉換到3G/4G手機的需求商機。";
		String doc3 = "宏達電法說會30日登場，市場關注宏達電如何重新點燃銷售動能，並扭轉股價頹勢；宏達電對第3季(Q3)營運展望也將成為市場觀察宏達電下半年表現的重要參考。宏達電2013年第2季自結合併營收新台幣707億元，達成財測目標的700億元，自結第2季每股稅後盈餘(EPS)1.5元；6月營收221億元，年減26.43%，月減23.8%，並未延續5月營收達290億元的水準。儘管宏達電第2季營收達標，但獲利表現不如預期，且6月營收清淡，成為外資圈先前轉舵狠砍目標價的主因。宏達電股價近月以來已下跌24%。今年6月下旬，宏達電在股東會回應小股東請求實施庫藏股時，僅表示會「審慎評估」，並未有進一步動向，董事長王雪紅也已一年未增加宏達電持股，後續市場仍有傳言，宏達電將實施庫藏股，但未獲官方回應，預料此議題也將成為法說會焦點。觀察利多消息，宏達電銷售額市占率(value share)已在4、5、6月稱霸台灣手機市場，6月銷售額市占率達35.4%，贏過位居第二的三星，新HTC One銷售額搶下11%以上的市占，蝴蝶機也從上半年開始成為台灣長期熱銷主力，顯示宏達電重視台灣市場布局，獲得正面回饋。但針對第3季展望，外資圈對宏達電看法仍保守，普遍認為宏達電今年每股盈餘恐不達10元。麥格理先前指出，宏達電新HTC One第2季出貨約300萬支至350萬支，其中，6月單月出貨已經掉到100萬至150萬支，預估第3季新HTC One出貨將會較第2季下滑4成。而由於新HTC One平均產品單價(ASP)較高，故預估營收約下滑15至20%，低於市場預估的持平，今年每股盈餘(EPS)預估值下修至4.51元。麥格理為目前市場最壞的預估。宏達電先前表態，HTC One產品系列自推出後，廣受全球消費者喜愛，未來將針對「新興裝置」成立新部門，藉此機會拓展市場，延續銷售動能，開創嶄新通路與商業模式。近期，宏達電已端出1款高階機款Butterfly s與2款中階機種One mini、Desire 500，消息指出，宏達電第3、4季也將端出代號T6的5.9吋新機與蝴蝶機二代，在市場擔憂高階機款漸趨飽和的氛圍下，宏達電能否持續點燃新機動能，備受關注。";
		String doc4 = "預估2013年全年全球智慧型手機出貨量將達9.28億支。 報系資料照 根據全球市場研究機構TrendForce調查數據顯示，今年第二季智慧型手機出貨約為2.21億支，較今年第一季溫和成長6.6%，較去年同期成長31.4%，預計2013年全年全球智慧型手機出貨量將來到9.28億支，年成長幅度約32%。 TrendForce表示，由於智慧型手機產品愈發成熟，手機廠商利用免費的Android開放平台優勢，加上整機的硬體成本在眾多廠商努力下迅速降低，低價產品市售價已可達一百美元以下。中階手機硬體規格已能滿足一般使用者上網與娛樂需求，因此介於150~450美元的中價位產品是擴張最迅速的售價區間。高階手機空間將逐步受到壓縮，意味著以高階產品為主力銷售的廠商後續獲利空間將更加狹促。TrendForce預估，今年第三季中階智慧型手機出貨量約為1.3億台，季度成長8.6%，占智慧型手機總體出貨比重維持在5成以上，因此對於手機廠商來說，想要擴張品牌手機市占率，中階手機產品廝殺將是難以迴避的戰場。目前觀察到Android手機陣營如三星、SONY、hTC、LG等眾多國際知名品牌都將陸續在第三季推出多款中階機種以爭取消費者青睞，在智慧型手機越來越普及的今日，中價位產品將左右手機廠商在整體市場的市占率。以往中國品牌手機廠商大多主推價格在800~1500人民幣的中低價位產品，然而近期觀察一線中國品牌廠，在品牌形象已逐步建立之後，產品規劃上也逐步增加了2000人民幣以上，性價比頗高的中高價位產品。因此可預見下半年中階手機市場競爭將更加激烈，無論是產品性價比或是廠商自身經營的通路與品牌形象都將是市占率變化的關鍵要素。";
		String doc5 = "宏達電第2季開賣新HTC One，但對銷售助益有限。資料照片研調機構國際數據資訊公司公布今年第2季全球智慧型手機出貨達2.37億支，年增52.3%，較第1季成長10%，其中三星在GALAXY S4銷售帶動下，市佔3成蟬聯冠軍，蘋果居次，宏達電則自去年第4季被擠出前5大智慧手機廠之外後，今年第2季雖有機皇新HTC One開賣，市佔率估僅2.9%左右，仍未重回前5大，遭中國手機廠取代。據IDC最新資料顯示，第2季全球前5大智慧手機廠依序為三星、蘋果，LG、聯想、中興，前3名較第1季都沒變，第4名由聯想取代華為。智慧手機市佔出貨排名機皇衝不出銷量宏達電自去年第4季跌落前5大之外，就未再進榜，原本外界預期，第2季開賣新HTC One，出貨量有望回升，但依外資推估，該款新機當季出貨約300萬至350萬支，整體出貨落在700萬支左右，無法衝大出貨量，主因是新HTC One上市初期供貨不順、美國市場開賣時間較晚、中國市場發展腳步不夠快所導致。宏達電執行長周永明在今年股東會上發豪語，希望未來市佔目標挑戰10~15%，按IDC統計，宏達電去年出貨量3260萬支，市佔率4.6%，為全球第4大智慧手機廠，今年面臨中國手機廠崛起，加上LG、SONY出貨量明顯成長，宏達電排名相應下滑，距周永明的市佔目標愈差愈遠。比不上三星據點國內3C網站編輯劉侑翁分析，新HTC One在4月上市初期，因供貨不順影響買氣，後來即使在台順利鋪貨，但畢竟國內市場佔全球比重偏低，宏達電又缺乏三星的全球通路據點資源，儘管新HTC One、蝴蝶機評價都不錯，但只在特定市場開賣，對全球銷量助益有限，未來應強化供應鏈管理，才能讓產品在叫好之餘，還能叫座。「Q3出貨少4成」此外，外資券商麥格理證券日前預警，宏達電6月新HTC One出貨已落至100萬至150萬支，第3季出貨恐較第2季下滑4成，整體出貨不樂觀。低價產品有潛力IDC手機團隊研究經理Ramon Llamas認為，低價市場同樣對業者有高度吸引力，未來具有大螢幕、旗艦機種特色產品，都會朝低價化發展，市場潛力值得重視。";
		String doc6 = "工作運 由於受到木星與天王星良好相位的影響，摩羯座在各方面的表現都稱心如意。但由於土星在前半年一直對沖摩羯座，摩羯們在心情方面可能會感到有些壓抑，以致思想和行動力上都有些保守、退縮不前，有時還會特別的固執。總的來說，摩羯們2014年的運氣是不錯的，木星與天王星也為他們創造了許多良好機會，能否把握時機就要看他們自己的了。";
		// Settings, including the MongoDB connection, come from this ini path and are closed once
		// all samples are done.
		FingerPrintSetting fps = new FingerPrintSetting(
				"./conf/TextMiner.ini");
		FingerPrint fpe = new FingerPrint(fps);

		// Each extraction may store a new seed, so later documents can match seeds saved by
		// earlier ones in this same run.
		System.out.println("Doc1: " + fpe.extractByText(doc1));
		System.out.println("Doc1: " + fpe.getFingerPrintPath());
		System.out.println("Doc2: " + fpe.extractByText(doc2));
		System.out.println("Doc2: " + fpe.getFingerPrintPath());
		System.out.println("Doc3: " + fpe.extractByText(doc3));
		System.out.println("Doc3: " + fpe.getFingerPrintPath());
		System.out.println("Doc4: " + fpe.extractByText(doc4));
		System.out.println("Doc4: " + fpe.getFingerPrintPath());
		System.out.println("Doc5: " + fpe.extractByText(doc5));
		System.out.println("Doc5: " + fpe.getFingerPrintPath());



		fps.close();
	}

}
