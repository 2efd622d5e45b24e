package com.admixer.ads;

import android.content.Context;

import com.admixer.common.AdConfigManager;
import com.admixer.common.Logger;
import com.admixer.core.UrlOpener;

import java.util.ArrayList;

/**
 * 각 미디어에서 한 번 호출하면 되는 Initialize 요청
 * 반드시 최초 1회, Activity에서 한번 호출해주어야 합니다.
 *
 */
public class AdMixer {
	// 초기화되지 않음
	public static final int AX_ERR_INIT = Integer.MIN_VALUE + 1;

	// 설정하지 않은 adunitID 를 사용시
	public static final int AX_ERR_ADUNIT = Integer.MIN_VALUE + 2;

	// http 통신 실패
	public static final int AX_ERR_HTTP = Integer.MIN_VALUE + 3;

	// timeout 발생
	public static final int AX_ERR_TIMEOUT = Integer.MIN_VALUE + 4;

	// 불러올 adaper 없음
	public static final int AX_ERR_NO_ADAPTER = Integer.MIN_VALUE + 5;

	// Adapter 내에서 문제 발생
	public static final int AX_ERR_ADAPTER = Integer.MIN_VALUE + 6;

	// 설정 파일 값 미스매치
	public static final int AX_ERR_CONFIG_FAIL = Integer.MIN_VALUE + 7;

	// 광고 No Fill. 로딩할 광고가 없음
	public static final int AX_ERR_NO_FILL = Integer.MIN_VALUE + 8;

	// 아동용 tag 설정 0 (COPPA)
	public static final int AX_TAG_FOR_CHILD_DIRECTED_TREATMENT_FALSE = 0;

	// 아동용 tag 설정 1 (COPPA)
	public static final int AX_TAG_FOR_CHILD_DIRECTED_TREATMENT_TRUE = 1;

	public static final String ADAPTER_ADFIT = "adfit";
	public static final String ADAPTER_FACEBOOK = "facebook";
	public static final String ADAPTER_CAULY = "cauly";
	public static final String ADAPTER_DAWIN_CLICK = "tad";
	public static final String ADAPTER_TNK = "tnk";
	public static final String ADAPTER_MOPUB = "mopub";
	public static final String ADAPTER_SMAATO = "smaato";
	public static final String ADAPTER_ADMOB = "admob";
	public static final String ADAPTER_MAN = "man";
	public static final String ADAPTER_ADMIXER = "admixerrtb";
	public static final String ADAPTER_ADMIXER_HOUSE = "admixer";

	/**
	 * AdMixer 광고 사용을 위해 호풀되어야 하는 Initalize 함수
	 * 다른 어떤 함수보다 먼저 실행되어야 동작에 문제가 없습니다.
	 * @param activity MainActivity
	 * @param mediaKey 설정하고자 하는 ADMIXER에 발급된 Key
	 * @param adunits 설정하고자 하는 adunits 배열
	 */
	public static void init(Context activity, String mediaKey, ArrayList<String> adunits) {
		// A null mediaKey or adunits throws here instead of logging. An empty one logs and leaves
		// the configuration untouched.
		if( mediaKey.isEmpty() ) {
			Logger.writeLog(Logger.LogLevel.Error, "mediaKey item is Empty");
			return;
		}

		if( adunits.isEmpty() ) {
			Logger.writeLog(Logger.LogLevel.Error, "adunits item is Empty");
			return;
		}

		AdConfigManager configManager = AdConfigManager.getInstance();

		try {
			int len = adunits.size();

			// IDs are added one at a time. On a non-numeric ID, those before it stay in adUnitIds,
			// but initialize is never reached.
			for( int i = 0; i < len; ++i) {
				String name = adunits.get(i);
				// 숫자가 아닌 adunit ID는 예외로 걸러냅니다.
				Integer.parseInt(name);

				// Duplicates, including those from earlier calls, are skipped.
				if( !configManager.adUnitIds.contains(name)) {
					configManager.adUnitIds.add(name);
				}
			}
		}
		catch( Exception e ) {
			Logger.writeLog(Logger.LogLevel.Error, "adunit ID in adunits accept only number");
			return;
		}

		// Reached only when every ID in the list parses as an int. For example, "123" passes and
		// "12a" aborts.
		configManager.initialize(activity, mediaKey);
	}

	/**
	 * Admixer에서 사용하고자 하는 특정 Adapter를 등록하는 함수입니다.
	 * 등록하지 않는다면 사용할 수 없습니다.
	 * 사용시 Adapter는 별도로 구현해야 합니다.
	 * @param adapterName Adapter 이름, Ex) facebook, adfit, cauly 등
	 * @param adapterClassName Adapter의 ClassName, Ex) com.mycompany.MyAdapter
	 */
	public static void registerAdapter(String adapterName, String adapterClassName) {
		// The two built-in names are silently ignored, so they cannot be bound to another class.
		if( adapterName.equals(ADAPTER_ADMIXER) ) return;
		if( adapterName.equals(ADAPTER_ADMIXER_HOUSE) ) return;

		AdConfigManager configManager = AdConfigManager.getInstance();
		configManager.addAdapter(adapterName, adapterClassName);
	}

	/**
	 * 해당 컨텐츠가 아동이 사용할 가능성이 높은 경우 아동을 위한 처리 설정
	 * @param tagForChildDirectedTreatment 아동용 tag 설정 0/1(아동용)
	 */
	public static void setTagForChildDirectedTreatment(int tagForChildDirectedTreatment) {
		// Any value other than 0 or 1 is dropped, and the previous tag stays.
		if( tagForChildDirectedTreatment != 0 && tagForChildDirectedTreatment != 1) {
			return;
		}

		AdConfigManager configManager = AdConfigManager.getInstance();
		configManager.childDirectedTreatmentTag = tagForChildDirectedTreatment;
	}

	/**
	 * 아동용 TAG 설정 정보를 반환
	 * @return childDirectedTreatment 아동용 TAG 설정 0 or 1
	 */
	public static int getTagForChildDirectedTreatment() {
		AdConfigManager configManager = AdConfigManager.getInstance();
		return configManager.childDirectedTreatmentTag;
	}

	/**
	 * 사용할 브라우저를 설정하는 함수
	 * 이미 설정되어 있는 경우에는 변경되지 않습니다.
	 * @param browsers Browser에 해당 하는 Package Name 목록 ( 같을 경우 처리되지 않습니다. )
	 */
	public static void setBrowser(ArrayList<String> browsers) {
		// Only a call that finds the list empty takes effect. Once any package is stored, later
		// calls are ignored.
		if(UrlOpener.preferredPackages.isEmpty()) {
			try {
				// size() throws on a null list. The catch then returns with nothing added.
				int len = browsers.size();
				for(int i=0; i<len; ++i) {
					String browserPackageName = browsers.get(i);
					if(!UrlOpener.preferredPackages.contains(browserPackageName)) {
						UrlOpener.preferredPackages.add(browserPackageName);
					}
				}
			}
			catch( Exception e ) {
				return;
			}
		}
	}

}
