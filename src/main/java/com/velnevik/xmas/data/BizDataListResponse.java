package com.velnevik.xmas.data;

import java.util.List;

/**
 * 业务数据对象列表响应基类。
 *
 * @param <BZ> 业务数据对象的类型。
 */
public class BizDataListResponse<BZ> extends XMasResponse {

	/**
	 * Element type follows the BZ type argument of this response.
	 */
	public List<BZ> dataList;
	
}
