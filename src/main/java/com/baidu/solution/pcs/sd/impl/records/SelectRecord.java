package com.baidu.solution.pcs.sd.impl.records;

import com.baidu.solution.client.http.HttpMethod;
import com.baidu.solution.client.service.ServiceClient;
import com.baidu.solution.common.check.Precondition;
import com.baidu.solution.pcs.sd.impl.PssRequest;
import com.baidu.solution.pcs.sd.model.Order;
import com.baidu.solution.pcs.sd.model.RecordSet;
import com.baidu.solution.pcs.sd.model.condition.CompositeCondition;

import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * Selects records from one table. The body is RequestContent, added as JSON content under "param".
 */
public class SelectRecord extends PssRequest {
	RequestContent content;
	
	/**
	 * constructor to select record in specified table
	 */
	public SelectRecord(ServiceClient client, String tableName) {
		this(client, tableName, "select");
	}
	
	/**
	 * constructor to select record in specified table with the given method
	 */
	protected SelectRecord(ServiceClient client, String tableName, String method) {
		// The protected constructor lets subclasses reuse this body with another method name.
		super(client, "data", HttpMethod.POST, method);
		
		this.content = new RequestContent(tableName);
		addJsonContent("param", content);
	}
	
	@Override
	public RecordSet execute() throws IOException {
		return super.execute(RecordSet.class);
	}
	
	/**
	 * add order by
	 * 
	 * @param column
	 * @param order
	 * @return
	 */
	public SelectRecord addOrderBy(String column, Order order) {
		// Each call appends one single-key map. For example, addAscOrderBy("a") then
		// addDescOrderBy("b") gives two entries, with "a" first.
		content.addOrderBy(Precondition.notNull(column), Precondition.notNull(order));
		return this;
	}

	/**
	 * add asc order by on specified column
	 * 
	 * @param column
	 * @return
	 */
	public SelectRecord addAscOrderBy(String column) {
		this.addOrderBy(column, Order.ASC);
		return this;
	}

	/**
	 * 增加倒序描述字段
	 * 
	 * @param column
	 * @return
	 */
	public SelectRecord addDescOrderBy(String column) {
		this.addOrderBy(column, Order.DESC);
		return this;
	}

	/**
	 * set scope, by default, start is 0 and limit is 100
	 * 
	 * @param start
	 * @param limit
	 * @return
	 */
	public SelectRecord setScope(long start, long limit) {
		// No range check is done here. Without this call the body sends start 0 and limit 100.
		content.setScope(start, limit);
		return this;
	}
	
	/**
	 * At least one column is required. Further columns are appended in the given order.
	 */
	public SelectRecord addProjection(String column, String... columns) {
		content.addProjection(Precondition.notNull(column), columns);
		return this;
	}
	
	public SelectRecord setCondition(CompositeCondition compositeCondition) {
		// Replaces any condition set earlier.
		content.condition = Precondition.notNull(compositeCondition);
		return this;
	}
	
	static class RequestContent {
		CompositeCondition condition;
		List<String> projection;
		List<Object> records = new LinkedList<Object>();
		List<Map<String, String>> order_by = new LinkedList<Map<String, String>>();
		long start = 0;
		long limit = 100;
		String table;
		
		public RequestContent(String tableName) {
			this.table = tableName;
		}
	
		/**
		 * append columns to projection
		 * 
		 * @param column
		 */
		public void addProjection(String column, String[] otherColumns) {
			// Created lazily so that projection stays null until a column is added.
			if (projection == null) {
				projection = new LinkedList<String>();
			}
			
			projection.add(column);
			// Empty varargs add nothing beyond the first column.
			projection.addAll(Arrays.asList(otherColumns));
		}

		void addOrderBy(String column, Order order) {
			Map<String, String> map = new HashMap<String, String>();
			map.put(column, order.getSymbol());
			order_by.add(map);
		}
		
		/**
		 * Overwrites both values together.
		 */
		void setScope(long start, long limit) {
			this.start = start;
			this.limit = limit;
		}
		
	}
}
