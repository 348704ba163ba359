/*
 * Entry point for the structured-data service: a ServiceClient whose base URL is fixed and whose
 * access token is given per instance. tables() and records() return small factories whose methods
 * each build one request object bound to this client through PcsSd.this; the caller then
 * configures that request and executes it. Nothing is sent when a factory method is called, and
 * the factories hold no state of their own, so making a new one per call costs little.
 */
package com.baidu.solution.pcs.sd;

import com.baidu.solution.client.service.ServiceClient;
import com.baidu.solution.pcs.sd.impl.records.DeleteRecord;
import com.baidu.solution.pcs.sd.impl.records.DeleteRecordByCondition;
import com.baidu.solution.pcs.sd.impl.records.DiffRecord;
import com.baidu.solution.pcs.sd.impl.records.InsertRecord;
import com.baidu.solution.pcs.sd.impl.records.RestoreRecord;
import com.baidu.solution.pcs.sd.impl.records.RestoreRecordByCondition;
import com.baidu.solution.pcs.sd.impl.records.SelectRecord;
import com.baidu.solution.pcs.sd.impl.records.SelectRecycledRecord;
import com.baidu.solution.pcs.sd.impl.records.UpdateRecord;
import com.baidu.solution.pcs.sd.impl.records.UpdateRecordByCondition;
import com.baidu.solution.pcs.sd.impl.tables.AlterTable;
import com.baidu.solution.pcs.sd.impl.tables.CreateTable;
import com.baidu.solution.pcs.sd.impl.tables.DescribeTable;
import com.baidu.solution.pcs.sd.impl.tables.DropTable;
import com.baidu.solution.pcs.sd.impl.tables.ListTable;
import com.baidu.solution.pcs.sd.impl.tables.RestoreTable;

import java.util.List;

/**
 * Inherits the request pipeline and the retry and timeout settings from ServiceClient; it adds
 * only the base URL and the factories.
 */
public class PcsSd extends ServiceClient {
	/**
	 * Ends in "/" because buildRequestUrl appends a request's extend URL directly after this base.
	 * The system property pcs.sd.url sets it; by default it is the stand-in server on this machine.
	 */
	private static final String SERVICE_URL = System.getProperty("pcs.sd.url", "http://127.0.0.1:8790/rest/2.0/structure/");
	
	/**
	 * SERVICE_URL is read once when the class loads, so the pcs.sd.url property must be set before
	 * PcsSd is first used; changing it later has no effect.
	 */
	public PcsSd(String access_token) {
		super(SERVICE_URL, access_token);
	}
	
	public Tables tables() {
		return new Tables();
	}
	
	public Records records() {
		return new Records();
	}

	/**
	 * An inner, non-static class, so every request it builds receives the enclosing client.
	 */
	public class Records {
		
		public InsertRecord insert(String tableName, Object record) {
			return new InsertRecord(PcsSd.this, tableName, record);
		}
		
		/**
		 * When the argument's static type is a List, Java picks this overload over insert(String,
		 * Object), so a list goes to InsertRecord's list constructor rather than being passed as
		 * one record object.
		 */
		public InsertRecord insert(String tableName, List<? extends Object> records) {
			return new InsertRecord(PcsSd.this, tableName, records);
		}

		public UpdateRecord update(String tableName, String index, Object record) {
			return new UpdateRecord(PcsSd.this, tableName, index, record);
		}

		public UpdateRecord update(String tableName, String index, long revision, Object record) {
			return new UpdateRecord(PcsSd.this, tableName, index, revision, record);
		}

		public DeleteRecord delete(String tableName) {
			return new DeleteRecord(PcsSd.this, tableName);
		}

		public DeleteRecord delete(String tableName, List<String> indexs) {
			return new DeleteRecord(PcsSd.this, tableName, indexs);
		}
		
		public SelectRecord select(String tableName) {
			return new SelectRecord(PcsSd.this, tableName);
		}

		public DiffRecord diff(String tableName, String anchor) {
			return new DiffRecord(PcsSd.this, tableName, anchor);
		}
		
		public SelectRecycledRecord selectRecycled(String tableName) {
			return new SelectRecycledRecord(PcsSd.this, tableName);
		}
		
		public RestoreRecord restore(String tableName, String index) {
			return new RestoreRecord(PcsSd.this, tableName, index);
		}
		
		public RestoreRecord restore(String tableName, List<String> indexs) {
			return new RestoreRecord(PcsSd.this, tableName, indexs);
		}
		
		/**
		 * These by-condition builders take only the table name, so any condition has to be
		 * supplied on the returned request.
		 */
		public UpdateRecordByCondition updateByCondition(String tableName) {
			return new UpdateRecordByCondition(PcsSd.this, tableName);
		}
		
		public DeleteRecordByCondition DeleteByCondition(String tableName) {
			return new DeleteRecordByCondition(PcsSd.this, tableName);
		}
		
		public RestoreRecordByCondition RestoreByCondition(String tableName) {
			return new RestoreRecordByCondition(PcsSd.this, tableName);
		}
		
	}
	
	/**
	 * Bound to the enclosing client like Records; list() is the only builder here that needs no
	 * table name.
	 */
	public class Tables {
		
		public CreateTable create(String table) {
			return new CreateTable(PcsSd.this, table);
		}
		
		public AlterTable alter(String table) {
			return new AlterTable(PcsSd.this, table);
		}
		
		public DropTable drop(String table) {
			return new DropTable(PcsSd.this, table);
		}
		
		public RestoreTable restore(String table) {
			return new RestoreTable(PcsSd.this, table);
		}
		
		public DescribeTable describe(String table) {
			return new DescribeTable(PcsSd.this, table);
		}
		
		public ListTable list() {
			return new ListTable(PcsSd.this);
		}
		
	}
	
}
