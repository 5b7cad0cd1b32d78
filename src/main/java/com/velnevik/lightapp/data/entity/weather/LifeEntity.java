/*
 * Holds life index values as strings, one public field per index kind, with no logic.
 */
package com.velnevik.lightapp.data.entity.weather;

/**
 * <p>LifeEntity.java</p>
 * @功能:指数数据实体类
 */
public class LifeEntity {
		public String index_ag;
		public String index_cl;
		//舒适度指数
		public String index_co;
		//晾晒指数
		public String index_ls;
		//旅游指数
		public String index_tr;
		// 紫外线强度
		public String index_uv;
		public String index_xc;
}
