/*
 * Base for record requests that act on the rows matching a CompositeCondition: it posts to the
 * "data" resource with the given method, and subclasses supply the RequestContent that the
 * condition is written into. execute returns only the server's affected-row count.
 */
package com.baidu.solution.pcs.sd.impl.records;

import com.baidu.solution.client.http.HttpMethod;
import com.baidu.solution.client.service.ServiceClient;
import com.baidu.solution.client.service.annotation.KeyValue;
import com.baidu.solution.common.check.Precondition;
import com.baidu.solution.pcs.sd.impl.PssRequest;
import com.baidu.solution.pcs.sd.model.condition.CompositeCondition;

import java.io.IOException;

public abstract class ConditionRequest extends PssRequest {
	@KeyValue(key="type")
	String type = "by-condition";
	
	protected ConditionRequest(ServiceClient client, String tableName, String method) {
		super(client, "data", HttpMethod.POST, method);
	}
	
	@Override
	public Integer execute() throws IOException {
		// The request_id in the reply is parsed but not returned.
		RequestResponse response = super.execute(RequestResponse.class);
		return response.affected;
	}
	
	/**
	 * Writes into whatever getContent returns, so a subclass must return the same content object
	 * its request body carries, or the condition never reaches the server.
	 */
	public ConditionRequest setCondition(CompositeCondition compositeCondition) {
		Precondition.notNull(compositeCondition);
		this.getContent().condition = compositeCondition;
		return this;
	}
	/**
	 * subclass should implements to set proper condition
	 * 
	 * @return
	 */
	protected abstract RequestContent getContent();
	
	static class RequestContent {
		UpdateRecordByCondition.RequestContent.Action action;
		CompositeCondition condition;
		String table;
		
		protected RequestContent(String tableName) {
			this.table = tableName;
		}
	}
	
	static class RequestResponse {
		int affected;
		long request_id;
	}
}
