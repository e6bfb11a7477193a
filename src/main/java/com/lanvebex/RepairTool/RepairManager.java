/*
 * Finds instance relationships of type LPAbstractInstance that share a logical id with another
 * instance under the same parent reference. It gives them new logical ids and writes the changes
 * as SQL, rollback SQL, a log and MQL path edits into a directory. runRepair drives the fixed
 * sequence getReferences, getInstances, assignNewLogicalId, runRepairOnIdentifiedData and, only
 * when no table option is given, updateSRs; each step reads maps that the previous step filled.
 * Each database step opens its own frame context and aborts it when done, so the database itself
 * is only read and every change goes into files.
 */
package com.lanvebex.RepairTool;

import com.matrixone.apps.domain.util.MqlUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.lang.management.ManagementFactory;
import java.nio.charset.Charset;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.UUID;

import matrix.db.BusinessObjectWithSelect;
import matrix.db.Context;
import matrix.db.PathQuery;
import matrix.db.PathQueryIterator;
import matrix.db.PathWithSelect;
import matrix.db.Query;
import matrix.db.QueryIterator;
import matrix.db.RelationshipQuery;
import matrix.db.RelationshipQueryIterator;
import matrix.db.RelationshipWithSelect;
import matrix.util.StringList;

/**
 * All state lives in instance fields that runRepair fills step by step and nothing clears, so the
 * maps and lists keep growing if runRepair is called again on the same object.
 */
public class RepairManager{
	//Data which has to be changed (list of data extract from requests, with data to be modified)
	protected Map<String, List<InstanceData>> 	mMapDataToRepair  = new HashMap<String, List<InstanceData>>();
	//list information form Application
	Context mainCtx = null;

	/**
	 * Keys read are "dir", "claas", "verbose", "project" and "table"; for "claas" and "verbose"
	 * only the presence of the key matters, not its value.
	 */
	Map<String,String> mMapArguments = null;

	/**
	 * Physical ids of every reference returned by getReferences, in query order.
	 */
	List<String> referencesPID = new ArrayList <String>();

	//version ids of the reference families to repair
	Set<String> toRepairVIDs = new HashSet<String>();

	//cache data for speed improvement
	protected Map<String, List<String>>	mMapVIDtoPIDs			= new HashMap<String, List<String>>();
	/**
	 * Keyed by reference PID; getInstances drops any instance whose parent PID is not a key here,
	 * so the reference filters also limit the instances.
	 */
	protected Map<String,ReferenceData> mMapRefData				= new HashMap<String,ReferenceData>();
	/**
	 * Every kept instance keyed by PID, so that when a later duplicate shows up getInstances can
	 * fetch the first holder's object; the same object sits in the repair lists, so a NewLID set
	 * on it is seen through every list.
	 */
	protected Map<String,InstanceData> 	mMapInstData			= new HashMap<String,InstanceData>();
	/**
	 * Instance PIDs per parent reference, in query order, kept parallel to mMapRefInstLIDs.
	 */
	protected Map<String, List<String>>	mMapRefInstPIDs 			= new HashMap<String, List<String>>();
	/**
	 * LIDs per parent reference in the same order as mMapRefInstPIDs, so one index gives an
	 * instance PID and its LID.
	 */
	protected Map<String, List<String>>	mMapRefInstLIDs 			= new HashMap<String, List<String>>();
	/**
	 * Same LIDs as mMapRefInstLIDs but as a set, giving a constant-time check of whether a parent
	 * has already seen an LID.
	 */
	protected Map<String, Set<String>>	mMapRefInstLIDSet 			= new HashMap<String, Set<String>>();

	/**
	 * Holds parent PID concatenated with LID; it makes sure the first holder of an LID is added to
	 * the repair list once per parent, even when a third or fourth duplicate appears.
	 */
	Set<String>	 toRepairRefIdInstLID = new HashSet<String>();

	/**
	 * Set from the dir argument; getFilesDirectory appends the file separator once the directory
	 * exists, and that trailing separator is what later calls test to skip the filesystem check.
	 */
	String mFilesDirectory =""; //files directory
	/**
	 * Stays empty until getSqlFilesDirectory builds the SqlFiles subfolder under mFilesDirectory.
	 */
	String mSqlFilesDirectory=""; //sql files directory
	String mMqlFilesDirectory=""; //mql files directory
	String mSqlFileExt=".sql"; //SQL files extension
	String mMqlFileExt = ".mql";//MQL files extension
	String mLogFileExt =".log"; //Log files extension
	String mClaasFileExt =".claas"; //claas files extension

	// mode management:
	// switch to claas matter
	boolean mClaasMode = false;
	/**
	 * When on, every reference and instance is traced and the progress bar in assignNewLogicalId
	 * is not drawn.
	 */
	boolean mVerboseMode = false;

	// option in command to add to modify process
	String mProject = null;
	/**
	 * When set, runRepairOnIdentifiedData also writes updates for this table, and runRepair skips
	 * updateSRs, because the PID maps it reads are then left empty.
	 */
	String mTable   = null;

	//Data for MQL change
	protected Map<String,String> mMapPIDtoLIDs			= new HashMap<String, String>();

	/**
	 * New LID per instance PID, filled together with mMapPIDtoLIDs and only when mTable is null;
	 * updateSRs reads it to write the path edits.
	 */
	protected Map<String,String> mMapPIDtoNLIDs			= new HashMap<String, String>();

	/**
	 * Count of path elements rewritten by updateSRs across all batches; a value above zero makes
	 * it write the RunMQL file.
	 */
	int nbSRToCorrect = 0 ;

	//line separator
	String newline = System.getProperty("line.separator");

	//file separator
	String fileSeparator = System.getProperty("file.separator");

	//Page size constant
	protected static final short PAGE_SIZE_FOR_ITER		= 6000; //size of data to fetch from DB


	/**
	 * Only stores the context and arguments; no query runs until runRepair.
	 */
	public RepairManager(Context context, Map<String,String> Margs){
		this.mMapArguments=Margs;
		this.mainCtx =  context;
	}


	//Run methods
	public void runRepair() throws Exception 
	{

		Map<String,String> args=this.mMapArguments;

		String dir =  args.get("dir");
		// The directory is required because every trace line, SQL, MQL and log file is written
		// under it.
		if (dir == null || dir.isEmpty())
		{throw new Exception ("A files directory must be used with '-dir' option");}

		// mFilesDirectory must be set before the next traceln, because each traceln appends to
		// Trace_<pid>.claas in that directory.
		if ( dir != null && !dir.isEmpty())
		{
			// directory variable
			mFilesDirectory = dir;
		}

		//Mode for CLAAS customer active or not
		String claas =  args.get("claas");
		// Only the presence of the key turns the mode on; the same check is used for verbose
		// below.
		if  (claas != null) {mClaasMode= true ; traceln ("-> CLAAS mode is enabled !");}

		//Verbose mode active or not
		String verbose =  args.get("verbose");
		if  (verbose != null) {mVerboseMode= true ; traceln ("-> verbose mode is enabled !");}

		//CLAAS project filter
		String project =  args.get("project");
		if  (project != null) {mProject= project ; traceln ("-> CLAAS project chosen : "+mProject);}

		//Change the correct table in correction mode
		String table =  args.get("table");
		if  (table != null) {mTable= table ; traceln ("-> Element table chosen : "+mTable);}

		// getFilesDirectory creates the directory when it is missing and throws if it cannot, so a
		// bad path fails here before any query runs.
		traceln ("-> "+this.getFilesDirectory()+ " will be used !");

		DateFormat df = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
		traceln (df.format(new Date()));
		// The order is needed: getInstances filters on mMapRefData from getReferences,
		// assignNewLogicalId walks toRepairVIDs and mMapVIDtoPIDs, the SQL step needs each NewLID,
		// and updateSRs needs the PID maps the SQL step fills.
		getReferences();
		traceln (df.format(new Date()));
		getInstances();
		traceln (df.format(new Date()));
		traceln ("");
		// This counts parent references that have at least one shared LID, not the instances to
		// repair.
		traceln ("-> Nb data to be repaired :"+mMapDataToRepair.size());
		traceln ("-> Analysing data  !");
		assignNewLogicalId();
		traceln (df.format(new Date()));
		traceln ("-> Generating SQL and report  !");
		runRepairOnIdentifiedData();
		traceln (df.format(new Date()));

		// With a table option the PID maps stay empty, so path edits are only produced in the
		// default mode.
		if (mTable == null)  
		{
			traceln ("-> Generating MQL for relation and report  !");
			updateSRs();
			traceln ("-> Nb data to be repaired :"+nbSRToCorrect);
			traceln (df.format(new Date()));

		}

		traceln ("-> end  !");


	}

	/**
	 * Loads every LPAbstractReference in the vplm vault that passes the optional master and
	 * project filters, records its PID and versionid in mMapRefData, and groups PIDs by versionid
	 * in mMapVIDtoPIDs.
	 */
	private void getReferences() throws Exception
	{
		traceln ("-> Running VPM Reference request  !");

		Context referenceCtx =null;                        
		QueryIterator referenceIter = null;
		String refWhereExp = null ;

		try
		{

			// A separate frame context named after the process id; the finally block aborts it, so
			// nothing done through it is committed.
			referenceCtx = mainCtx.getFrameContext("RepairManager_Context_Ref_"+ getCurrentProcessID());
			referenceCtx.start(false);
			StringList selRef = new StringList ();
			selRef.add("physicalid");
			selRef.add("logicalid");
			selRef.add("versionid");

			Query refQuery =  new Query () ;
			refQuery.setBusinessObjectType("LPAbstractReference");
			refWhereExp="";
			// With neither mClaasMode nor mProject the where expression stays empty and every
			// reference is read.
			if  (mClaasMode)
			{
				refWhereExp = "((attribute[CL_VPMReferenceAutoExt.CL_Master] == 'V6') or (attribute[CL_VPMReferenceAutoExt.CL_Master] == 'TM'))";
			}

			if (mProject != null)
			{ 
				// The project filter is appended to the CLAAS master filter, if there is one.
				refWhereExp=refWhereExp+(refWhereExp.isEmpty() ? "" : " and ")+"(project == '"+mProject+"')";
			}

			refQuery.setWhereExpression(refWhereExp);
			refQuery.setVaultPattern("vplm");

			// The iterator fetches results from the database in pages of PAGE_SIZE_FOR_ITER (6000)
			// rows.
			referenceIter =  refQuery.getIterator(referenceCtx, selRef, PAGE_SIZE_FOR_ITER);

			//executing query
			while (referenceIter.hasNext())
			{
				BusinessObjectWithSelect   refObj    = referenceIter.next(); 
				String refPID      = refObj.getSelectData("physicalid");
				String refVID      = refObj.getSelectData("versionid");

				referencesPID.add(refPID);
				ReferenceData refData = new ReferenceData() ;
				refData.PID = refPID;
				refData.VID = refVID;
				if (mVerboseMode)traceln("reference added for analysis : pid :"+refPID+ "| vid :"+refVID);
				mMapRefData.put(refPID, refData);
				// PIDs are grouped by versionid in query order; assignNewLogicalId relies on this
				// order, because for each member it only searches the members listed after it.
				if ( !mMapVIDtoPIDs.containsKey(refVID))
				{
					mMapVIDtoPIDs.put(refVID, new ArrayList <String>());
				}
				mMapVIDtoPIDs.get(refVID).add(refPID);
			
			}

			traceln ("-> VPM Reference request done !");
		}
		catch (Exception e)
		{
			if (referenceCtx !=null) {
				try {
					referenceCtx.abort();
				} catch (Exception e1) {
				}
			}
			e.printStackTrace();
			// The stack trace is printed before the exception is wrapped, since the new exception
			// keeps only the text of the original.
			throw new Exception ("RepairManager: Execution failed."+e);
		}
		finally{
			// Runs on success and on failure; after a failure abort is called a second time here
			// and any error from it is only printed.
			if (null != referenceIter) {referenceIter.close();}
			if ( referenceCtx != null)
			{
				try {
					referenceCtx.abort();
					referenceCtx.shutdown();
				} catch (Exception e) {
					e.printStackTrace(); 
				}
			}

		}
	}

	/**
	 * Streams every LPAbstractInstance relationship and groups instances by parent reference to
	 * find shared LIDs. Example: parent R yields A(L1), B(L2), C(L1), D(L1). A and B are only
	 * recorded. At C, L1 is already in the set, the key R+L1 is new, lastIndexOf finds L1 at index
	 * 0 in [L1, L2], so A is added, then C. At D the key is known, so only D is added. The repair
	 * list for R ends as A, C, D.
	 */
	private void getInstances() throws Exception
	{

		Context instanceCtx =null;
		RelationshipQueryIterator instanceIter = null;

		try
		{
			instanceCtx = mainCtx.getFrameContext("RepairManager_Context_Inst_"+ getCurrentProcessID());
			instanceCtx.start(false);

			traceln ("-> Running VPM Instances request  !");

			//********************  Requesting instances Data *******************//
			//instances data
			RelationshipQuery instanceQuery = new RelationshipQuery(); 
			instanceQuery.setRelationshipType("LPAbstractInstance");
			instanceQuery.setVaultPattern("vplm");
			StringList selInst = new StringList ();
			selInst.add("physicalid");
			selInst.add("logicalid");
			selInst.add("from.physicalid");
			// The identifier selected here is stored in ident and later compared by
			// repairSimilarInstance to pair instances across references of one family.
			if (mClaasMode)
			{	selInst.add("attribute[CL_VPMInstanceAutoExt.CL_InstanceID]");}
			else
			{	selInst.add("attribute[PLMEntity.PLM_ExternalID]");}


			instanceIter = instanceQuery.getIterator(instanceCtx, selInst, PAGE_SIZE_FOR_ITER);

			// Execute queries for instances						
			while (instanceIter.hasNext())
			{
				RelationshipWithSelect   instObj    = instanceIter.next(); 
				String instPID      = instObj.getSelectData("physicalid");
				String instLID      = instObj.getSelectData("logicalid");
				String parRefPID    = instObj.getSelectData("from.physicalid");

				String instIdent =null;
				if (mClaasMode)
				{	instIdent = instObj.getSelectData("attribute[CL_VPMInstanceAutoExt.CL_InstanceID]");}
				else
				{	instIdent = instObj.getSelectData("attribute[PLMEntity.PLM_ExternalID]");}

				// Skips instances whose parent was filtered out by getReferences, which also keeps
				// the ReferenceData lookup below from returning null.
				if (!mMapRefData.containsKey(parRefPID))continue;

				boolean toBeModified =false;		

				// The three per-parent structures are always created together, so later code can
				// get any of them without a null check.
				if (!mMapRefInstPIDs.containsKey(parRefPID))
				{
					mMapRefInstPIDs.put (parRefPID, new ArrayList <String>());
					mMapRefInstLIDs.put	(parRefPID, new ArrayList <String>());
					mMapRefInstLIDSet.put (parRefPID, new HashSet <String>());
				}

				Set<String> refInstLIDs= mMapRefInstLIDSet.get (parRefPID);
				if (refInstLIDs.contains(instLID))
				{
					// instance needs to be modified
					toBeModified = true;
					// Never null here, because the check above already ensured the parent PID is
					// in mMapRefData.
					ReferenceData parRef = mMapRefData.get(parRefPID) ;
					String parRefVID = parRef.VID ;
					//Inserting specific data to mapPIDtoLID
					String toRepairPIDLID = parRefPID+instLID ;

					//Inserting parent Ref VID to be analysed
					if (!toRepairVIDs.contains(parRefVID))
					{
						toRepairVIDs.add(parRefVID);
					}

					if (! mMapDataToRepair.containsKey(parRefPID))
					{
						mMapDataToRepair.put(parRefPID, new ArrayList <InstanceData>());
					}

					if (! toRepairRefIdInstLID.contains(toRepairPIDLID))
					{
						toRepairRefIdInstLID.add(toRepairPIDLID);
						// mMapRefInstPIDs and mMapRefInstLIDs are appended together, so the same index
						// gives an instance PID and its LID. lastIndexOf therefore finds the PID
						// of the earlier instance that already holds this LID under the same
						// parent.
						int duplicateIdx  = mMapRefInstLIDs.get (parRefPID).lastIndexOf (instLID);						
						String duplicatePID  = mMapRefInstPIDs.get (parRefPID).get (duplicateIdx);
						InstanceData instRep = mMapInstData.get (duplicatePID);
						mMapDataToRepair.get(parRefPID).add(instRep);
						if (mVerboseMode) traceln("instance added for repair : pid :"+duplicatePID+ "| lid :"+instLID);
					}
				}

				refInstLIDs.add (instLID);
				InstanceData inst = new InstanceData();
				inst.PID = instPID;
				inst.LID = instLID;
				inst.ident = instIdent;
				mMapInstData.put(instPID, inst);
				mMapRefInstPIDs.get(parRefPID).add (instPID);
				mMapRefInstLIDSet.get(parRefPID).add (instLID);				
				mMapRefInstLIDs.get(parRefPID).add (instLID);				
				
				if (mVerboseMode) traceln("instance added : ref Id :"+parRefPID+ "| pid :"+instPID+ "| lid :"+instLID);
				
				// The current instance is added only after it has been recorded in the caches, so
				// a later duplicate under this parent can find it through lastIndexOf.
				if (toBeModified)
				{
					mMapDataToRepair.get(parRefPID).add(inst);
					if (mVerboseMode) traceln("instance added for repair : pid :"+instPID+ "| lid :"+instLID);				
					
				}
			}


			// Closing here and again in finally means close is called twice on a successful run.
			if (null != instanceIter) {instanceIter.close();}

			traceln ("Instances Query end !");
		}
		catch (Exception e)
		{
			if (null != instanceIter) {instanceIter.close();}
			if (instanceCtx !=null) {
				try {
					instanceCtx.abort();
				} catch (Exception e1) {
				}
			}
			e.printStackTrace();
			throw new Exception ("RepairManager: Execution failed."+e);
		}
		finally{
			if (null != instanceIter) {instanceIter.close();}
			if ( instanceCtx != null)
			{
				try {
					instanceCtx.abort();
					instanceCtx.shutdown();
				} catch (Exception e) {
					e.printStackTrace(); 
				}
			}

		}                

	}

	/**
	 * Wraps assignNewLogicalId(Context) in its own frame context, which is only needed when an
	 * instance has no ident and the MQL lookup must run.
	 */
	private void assignNewLogicalId() throws Exception
	{

		Context assignContext = null;

		try {
			assignContext = mainCtx.getFrameContext("RepairManager_Context_Assign_"+ getCurrentProcessID());
			assignContext.start(false);             
			assignNewLogicalId(assignContext);
		}
		catch (Exception e)
		{

			if (assignContext !=null) {
				try {
					assignContext.abort();
				} catch (Exception e1) {
				}
			}
			e.printStackTrace();
			throw new Exception ("RepairManager: Execution failed."+e);


		}
		finally {

			if ( assignContext != null) {
				try {
					assignContext.shutdown();
				} catch (Exception e)  { 
					e.printStackTrace();
				}
			}
		}

	}


	/**
	 * Builds a single MQL query text for references. Example with mClaasMode and project P: temp
	 * query bus LPAbstractReference * * where 'attribute[CL_VPMReferenceAutoExt.CL_Master]== "V6"
	 * and project == "P"' select versionid physicalid id; — without mClaasMode the project is not
	 * added and no where clause is built.
	 */
	public String buildRequestForReference ()
	{
		String refWhereExp="";
		String refMqlRequest= "temp query bus LPAbstractReference * *";

		if (mClaasMode)
		{
			refWhereExp = refMqlRequest + " where "+ "'"+"attribute[CL_VPMReferenceAutoExt.CL_Master]"+"== "+"\"V6\"";
			if (mProject != null)
			{ 
				refMqlRequest=refWhereExp+" and "+"project"+" == "+"\""+mProject+"\""+"'";
			}
			else
			{ refMqlRequest=refWhereExp+"'"; }

		}
		String refExpParams=" select versionid physicalid id;";
		refMqlRequest=refMqlRequest+refExpParams;
		return refMqlRequest;
	
	}



	/**
	 * Example for PID X outside mClaasMode: query connection type LPAbstractInstance where
	 * 'physicalid=="X"' select attribute[PLM_ExternalID] id; — the result is read line by line by
	 * analyseSimilarInstance.
	 */
	public String buildRequestForSimilarInstance (String instPID)
	{
		String instMqlRequest= "query connection type LPAbstractInstance" + " where "+"'" ;
		instMqlRequest=instMqlRequest + "physicalid" +"=="+"\""+instPID+"\""+"' ";

		String instExpParams=null;
		
		if (mClaasMode)
		{	instExpParams=" select attribute[CL_VPMInstanceAutoExt.CL_InstanceID] id;";}
		else
		{	instExpParams=" select attribute[PLM_ExternalID] id;";}
				
		instMqlRequest=instMqlRequest+instExpParams;
		return instMqlRequest;
	}

	/**
	 * Returns the raw text output of the MQL command, which getSimilarInstanceRequest then parses.
	 */
	private String runSimilarInstanceRequest(Context ctx , String instPID) throws Exception
	{
		String instQuery= buildRequestForSimilarInstance(instPID) ;
		boolean isMql= false;
		boolean isJPO=true;
		return MqlUtil.mqlCommand(ctx,isMql,instQuery, isJPO);
		
	}
	
	/**
	 * Gives the identifier value of one instance, or an empty string when no identifier line is
	 * found in the output.
	 */
	private String getSimilarInstanceRequest(Context ctx , String instPID) throws Exception
	{
		String requestResult=runSimilarInstanceRequest(ctx , instPID);
		
		return analyseSimilarInstance (requestResult);
		
	}


	/**
	 * Parses text output of the reference query line by line. The physicalid and versionid lines
	 * must come before the id line of the same block, because the id line is what stores the
	 * reference with the values read last. substring(13) skips "physicalid = " (10 letters plus
	 * 3), and substring(5) skips "id = ".
	 */
	private void analyseReferences (String refContent)
	{
		StringTokenizer refIter = new StringTokenizer (refContent, "\n");

		//reference data
		String refPID ="";
		String refVID ="";
		String refId ="";
		String refLID ="";
		int nbRef=0;

		while (refIter.hasMoreTokens())
		{
			String token2 = refIter.nextToken().trim();

			if (token2.startsWith("businessobject"))
			{
				nbRef++;
			}

			if (token2.contains("physicalid =") )
			{
				refPID = token2.substring(13);
				referencesPID.add(refPID);
			}
			else if (token2.contains("versionid ="))
			{
				refVID = token2.substring(token2.lastIndexOf("=")+1);
				refVID=refVID.trim();

				if ( !mMapVIDtoPIDs.containsKey(refVID))
				{
					mMapVIDtoPIDs.put(refVID, new ArrayList <String>());
				}


			}
			else if (token2.startsWith("id ="))
			{
				refId = token2.substring(5);
				ReferenceData refData = new ReferenceData() ;
				refData.PID = refPID;
				refData.VID = refVID;
				mMapRefData.put(refPID, refData);

				// The versionid line earlier in the block must have created this list, otherwise
				// get returns null here.
				mMapVIDtoPIDs.get(refVID).add(refPID);
			}
		}


	}


	/**
	 * Parses the instance query output for one reference. A logicalid already seen earlier in the
	 * text marks the current block, and only such later instances are added to mMapDataToRepair;
	 * the first holder of the LID is not added by this parser.
	 */
	private void analyseInstances (String refPID, String instContent)
	{
		StringTokenizer instIter = new StringTokenizer (instContent, "\n");
		String instPID      ="";
		String parRefPID    ="";
		String parRefVID    ="";
		String instLID      ="";
		int nbInst=0;

		boolean toBeModified =false;		
		List<String> refInstLIDs = new ArrayList <String> ();
		ReferenceData parRef = mMapRefData.get(refPID) ;
		parRefVID = parRef.VID ;
		// Replaces any instance list already stored for this reference.
		mMapRefInstPIDs.put(refPID, new ArrayList <String>());

		while (instIter.hasMoreTokens())
		{
			String token2 = instIter.nextToken().trim();

			// Each relationship line starts a new block and clears the flag, so the mark applies
			// only to the instance being read.
			if (token2.startsWith("relationship"))
			{
				nbInst++;
				toBeModified = false;
			}

			if (token2.startsWith("physicalid =") )
			{
				instPID = token2.substring(13);
			}
			else if (token2.startsWith("logicalid ="))
			{
				instLID = token2.substring(token2.lastIndexOf("=")+1);
				instLID=instLID.trim();

				if (refInstLIDs.contains(instLID))
				{
					// instance needs to be modified
					if (!toBeModified && !toRepairVIDs.contains(parRefVID))
					{
						toRepairVIDs.add(parRefVID);
					}
					if (!toBeModified && ! mMapDataToRepair.containsKey(refPID))
					{
						mMapDataToRepair.put(refPID, new ArrayList <InstanceData>());
					}

					toBeModified = true;
				}
			}
			else if (token2.startsWith("id ="))
			{
				String instRefId = token2.substring(5);
				InstanceData inst = new InstanceData();
				inst.PID = instPID;
				inst.LID = instLID;
				refInstLIDs.add(instLID);
				mMapInstData.put(instPID, inst);
				mMapRefInstPIDs.get(refPID).add (instPID);
				if (toBeModified && !toRepairVIDs.contains(parRefVID))
				{
					toRepairVIDs.add(parRefVID);
				}

				if (toBeModified)
				{
					mMapDataToRepair.get(refPID).add(inst);
				}

			}
		}


	}




	/**
	 * Takes the text after the last '=' on a line naming either identifier attribute; when several
	 * lines match, the last one wins, and an empty string comes back when none does.
	 */
	private String analyseSimilarInstance (String instContent)
	{
		StringTokenizer instIter = new StringTokenizer (instContent, "\n");
		String instId      ="";

		while (instIter.hasMoreTokens())
		{
			String token2 = instIter.nextToken().trim();

			if (token2.contains("PLM_ExternalID] =") )
			{
				instId = token2.substring(token2.lastIndexOf("=")+1).trim();
			}
			else if (token2.contains("CL_InstanceID] ="))
			{
				instId = token2.substring(token2.lastIndexOf("=")+1).trim();
			}
		}

		return instId;

	}

	/**
	 * For each family versionid with a shared LID, walks its references in query order and gives
	 * each unrepaired instance a fresh UUID, then shares that UUID with matching instances in the
	 * later references. Example: family with R1 [A(L1,x), C(L1,y)] and R2 [A2(L1,x), C2(L1,y)]. A
	 * gets U1 and A2, with ident x, gets U1; C gets U2, A2 is skipped as already set, and C2 gets
	 * U2. At R2 both are set, so nothing new is generated.
	 */
	private void assignNewLogicalId(Context ctx) throws Exception
	{
		//Initialize repairRule
		String refPID2="";
		
		//initialize cache objects
		List<String> refsPID = null;
		List<InstanceData> instTemp = null;

		//information to traceln
		int refTotal	= toRepairVIDs.size();

		//displaying visual
		StringBuilder progressBar = new StringBuilder("|                     |\r");
		trace(progressBar.toString());
		int j=0;

		//starting to correct
		for (String vpmVid :toRepairVIDs)
		{
			
			// repair instance belonging to same reference
			if (mVerboseMode) traceln("Working on repair for the family :"+vpmVid);
			// Never null, because every versionid in toRepairVIDs came from a parent in
			// mMapRefData, which getReferences also added to this map.
			refsPID = mMapVIDtoPIDs.get(vpmVid);
			for (int i=0 ; i<refsPID.size(); i++)
			{
				refPID2=refsPID.get(i);

				if (mVerboseMode) traceln("=> Working on repair for the member of family :"+refPID2);
				instTemp = mMapDataToRepair.get(refPID2);

				if (instTemp != null)
				{
					for (InstanceData instI:  instTemp)
					{
						// An empty NewLID marks an instance not yet repaired; one already filled
						// by a match from an earlier reference keeps its value.
						if (instI.NewLID.length()==0)
						{
							instI.NewLID = generateUuid();

							if (mVerboseMode) traceln("===> Repairing :"+instI.PID+" from "+instI.LID+ " with "+instI.NewLID);

							// Only later members are searched, since earlier ones were already
							// processed and matched forward.
							if (i+1 < refsPID.size())
							{
								for (int i2=i+1 ; i2<refsPID.size(); i2++)
								{
									String refPID3=refsPID.get(i2);

									if (!refPID2.equals(refPID3))
									{
										List<InstanceData> instPredTemp=mMapDataToRepair.get(refPID3);

										// References of the family with no shared LID have no list
										// and are never searched for matches.
										if (instPredTemp != null)
										{
											repairSimilarInstance(ctx, instI,refPID3,instPredTemp);
										}
									}

								}
							} //next reference

							if (mVerboseMode) traceln("<=== Repairing :"+instI.PID);
						} //instI.LID repaired

					} //instI
				}

				if (mVerboseMode) traceln("<= Working on repair for the member of family :"+refPID2);

			}// all identical Id instances

			// With 3 families, tick is 6, 13 and 20, so '=' lands at indexes 7, 14 and 21; an
			// empty toRepairVIDs never enters the loop, so the division by refTotal never sees
			// zero.
			if (!mVerboseMode)
			{
				j++; 
				int tick=j*20/refTotal;
				progressBar.setCharAt(tick+1,'=') ;
				trace(progressBar.toString());
			}
		}//all vpmVid
		traceln("");
	}


	/**
	 * Looks in one other reference's repair list for an instance with the same original LID, a
	 * different PID, no NewLID yet and an equal ident, and gives it the NewLID of instTmp. A null
	 * ident is first fetched with an MQL query.
	 */
	private void repairSimilarInstance (Context ctx, InstanceData instTmp, String refPIDTmp, List<InstanceData> instPredTemp ) throws Exception
	{
		boolean found = false;

		if (instTmp.ident ==null)
			{
			instTmp.ident = getSimilarInstanceRequest(ctx ,instTmp.PID);
			}
		InstanceData instTmp2=null;

		int instIndex = -1;

		for (int j=0 ; j<instPredTemp.size()&& !found; j++)
		{
			instTmp2=instPredTemp.get(j);
			if (instTmp.LID.equals(instTmp2.LID) && !instTmp2.PID.equals(instTmp.PID) && instTmp2.NewLID.length()==0 )
			{   instIndex =j;
			if (instTmp2.ident ==null)
			{ instTmp2.ident = getSimilarInstanceRequest(ctx ,instTmp2.PID);}
			// Equal identifiers mean it is the same instance in another version of the reference,
			// so both get one new LID. Only the first match in each reference is taken, because
			// found ends the loop.
			if (instTmp2.ident.equals (instTmp.ident))
			{
				instTmp2.NewLID=instTmp.NewLID;
				found=true;
				if (mVerboseMode) traceln("Similarity Repairing :"+instTmp2.PID+" from "+instTmp.PID+ " with LID "+instTmp.NewLID+ " == Ident : "+ instTmp2.ident);

				// Normally already present, because the caller only passes lists taken from
				// mMapDataToRepair for this key.
				if (!mMapDataToRepair.containsKey(refPIDTmp))
				{
					mMapDataToRepair.put(refPIDTmp, new ArrayList <InstanceData>());
					traceln("Addind RefID in RepairData :"+refPIDTmp);
					
				}			

				// The contains check keeps an instance from being listed twice, which would
				// otherwise write its SQL twice.
				if (!mMapDataToRepair.get(refPIDTmp).contains(instTmp2))
				{
				mMapDataToRepair.get(refPIDTmp).add(instTmp2);
				traceln("Adding InstData in RepairData :"+instTmp2.PID);
				}
			}
			}
		} //for all instTmp2 from instLists
	}


	private String generateUuid ()
	{          
		// The 36-character UUID text minus its 4 hyphens leaves 32 uppercase hex digits, the form
		// hextoraw expects in the generated SQL.
		return UUID.randomUUID().toString().replaceAll("-", "").toUpperCase();
	}



	/**
	 * Turns every instance with a NewLID into SQL that rewrites its logical id, plus SQL that puts
	 * back the old one. Files are cut every 1000 instances: 2500 instances give SQL<pid>_1 and _2
	 * with 1000 statements each inside the loop and _3 with 500 from the remainder block; exactly
	 * 1000 gives only _1, since the counter is back at 0. A Repair_<pid>.log lists PID|LID|NewLID.
	 */
	private void runRepairOnIdentifiedData() throws Exception
	{
		String pid=getCurrentProcessID();

		int nbObjRep = 0;
		int nbObjOutput = 1;

		StringBuilder cmdText = new StringBuilder();
		StringBuilder cmdTextRollback = new StringBuilder();
		StringBuilder cmdTextPE = new StringBuilder();
		StringBuilder cmdTextPERollback = new StringBuilder();
		StringBuilder logText = new StringBuilder();

		traceln ("Size of data : "+mMapDataToRepair.size() );
		for (String pidData : mMapDataToRepair.keySet())
		{
			for (InstanceData inst: mMapDataToRepair.get(pidData))
			{
				if (inst.NewLID  != null && !inst.NewLID.isEmpty())
				{
					nbObjRep = nbObjRep + 1;
					// Each statement changes the row keyed by the instance's physical id; the
					// matching rollback statement writes the old LID back to the same row.
					cmdText.append("update mxIdent set mxLogicalId=hextoraw('");
					cmdText.append(inst.NewLID);
					cmdText.append("') where mxPhysicalId=hextoraw('");
					cmdText.append(inst.PID);
					cmdText.append("');");
					cmdText.append(newline);

					cmdTextRollback.append("update mxIdent set mxLogicalId=hextoraw('");
					cmdTextRollback.append(inst.LID);
					cmdTextRollback.append("') where mxPhysicalId=hextoraw('");
					cmdTextRollback.append(inst.PID);
					cmdTextRollback.append("');");
					cmdTextRollback.append(newline);

					// With a table option, the same change goes to that table's LXLOGICALID column
					// in separate SQL_PE files.
					if (mTable !=  null)
					{
						cmdTextPE.append("update ");
						cmdTextPE.append(mTable);
						cmdTextPE.append(" set LXLOGICALID=hextoraw('");
						cmdTextPE.append(inst.NewLID);
						cmdTextPE.append("') where LXPHYSICALID=hextoraw('");
						cmdTextPE.append(inst.PID);
						cmdTextPE.append("');");
						cmdTextPE.append(newline);

						cmdTextPERollback.append("update ");
						cmdTextPERollback.append(mTable);
						cmdTextPERollback.append(" set LXLOGICALID=hextoraw('");
						cmdTextPERollback.append(inst.LID);
						cmdTextPERollback.append("') where LXPHYSICALID=hextoraw('");
						cmdTextPERollback.append(inst.PID);
						cmdTextPERollback.append("');");
						cmdTextPERollback.append(newline);
					}

					logText.append(inst.PID);
					logText.append("|");
					logText.append(inst.LID);
					logText.append("|");
					logText.append(inst.NewLID);
					logText.append(newline);

					if (mTable == null)
					{
						mMapPIDtoLIDs.put(inst.PID, inst.LID);
						mMapPIDtoNLIDs.put(inst.PID, inst.NewLID);
					}

					// nbObjRep is reset to 0 here, so the block after the loop only writes
					// whatever is left from the last partial batch.
					if (nbObjRep == 1000) {
						traceln("1000 treated");
						nbObjRep = 0;
						String cmd = cmdText.toString();
						String cmdRollback = cmdTextRollback.toString();
						String pePart1 ="";
						String pePart2 ="";

						if (mTable !=  null)
						{
							pePart1 = cmdTextPE.toString();
							pePart2 = cmdTextPERollback.toString();
						}
						
						cmdText.setLength(0);
						cmdTextRollback.setLength(0);
						cmdTextPE.setLength(0);
						cmdTextPERollback.setLength(0);

						// Batch numbers start at 1, and each rollback file has the same name with
						// Rollback in front.
						String tempFileName = "SQL" + pid + "_"
								+ nbObjOutput;
						
						traceln("writing to "+ tempFileName);
						WriteSQL(tempFileName, cmd);
						
						tempFileName = "Rollback" + tempFileName ;
						WriteSQL(tempFileName, cmdRollback);

						
						if (mTable !=  null)
						{					 
							
							tempFileName = "SQL_PE" + "_" + pid + "_"
									+ nbObjOutput;
							
							traceln("writing to "+ tempFileName);
							WriteSQL(tempFileName, pePart1);
							
							tempFileName = "Rollback" + tempFileName ;
							WriteSQL(tempFileName, pePart2);
						}
						
						nbObjOutput = nbObjOutput + 1;
						cmd = null;
						cmdRollback = null;
						cmdTextPE.setLength(0);
						cmdTextPERollback.setLength(0);
						pePart1 = null;
						pePart2 = null;
						tempFileName = null;
					}
					
				}
			} //all instance to be corrected
		}//associated reference
		
		if (nbObjRep > 0) {
			traceln("Obj left " + nbObjRep);
			String cmd2 = cmdText.toString();
			String cmdRollback2 = cmdTextRollback.toString();
			String pePart1_2 ="";
			String pePart2_2 ="";

			if (mTable !=  null)
			{
				pePart1_2 = cmdTextPE.toString();
				pePart2_2 = cmdTextPERollback.toString();
			}

			cmdText.setLength(0);
			cmdTextRollback.setLength(0);
			cmdTextPE.setLength(0);
			cmdTextPERollback.setLength(0);
			

			String tempFileName = "SQL" + pid + "_"	+ nbObjOutput;

			traceln("writing to "+ tempFileName);
			WriteSQL(tempFileName, cmd2);

			tempFileName = "Rollback" + tempFileName;
			WriteSQL(tempFileName, cmdRollback2);
			
			if (mTable !=  null)
			{					 
				tempFileName = "SQL_PE" + "_" + pid + "_"
						+ nbObjOutput;

				traceln("writing to "+ tempFileName);
				WriteSQL(tempFileName, pePart1_2);

				tempFileName = "Rollback" + tempFileName;
				WriteSQL(tempFileName, pePart2_2);
			}
			
		}
		
		//Writing CR
		String CRFileName = "Repair_"+pid;
		String CRLog=logText.toString();
		// The log is written only when at least one instance was repaired.
		if (CRLog.length()>0) {WriteLog (CRFileName,CRLog);}
		

	}



	/**
	 * Every traceln prints to the console and appends to Trace_<pid>.claas in the files directory;
	 * the level argument is ignored.
	 */
	public void traceln(String argMessage)

	{ traceln(10,argMessage); } 

	/**
	 * Prints without a newline and without writing to the trace file, which lets the progress bar
	 * use a carriage return to redraw one line.
	 */
	public void trace(String argMessage)
	{ trace(10,argMessage); }

	public void traceln(int argLevel, String argMessage)
	{ 
		System.out.println(argMessage);     
		String pid=getCurrentProcessID();
		try {
			WriteClaas("Trace_"+pid, argMessage);
		} catch (Exception e)  {
			e.printStackTrace();}
	} 

	public void trace(int argLevel, String argMessage)
	{
		System.out.print(argMessage);     
	} // trace


	/**
	 * Takes the text before '@' of the runtime name, which on HotSpot JVMs has the form pid@host;
	 * for 1234@host it returns 1234. It is used in context and file names.
	 */
	private String getCurrentProcessID()
	{
		String pid=ManagementFactory.getRuntimeMXBean().getName();
		pid=pid.split("@")[0];
		return pid; 
	}

	/**
	 * Get files directory. If directory doesn't exists, create it.
	 * @return String
	 * @throws Exception
	 */
	private String getFilesDirectory() throws Exception
	{
		// Once the separator has been appended, later calls skip the filesystem check. mkdir
		// creates only the last directory level, so a missing parent makes it fail and throw.
		if (!mFilesDirectory.endsWith(fileSeparator))
		{ // if files directory is set?
			File lFilesDir = new File(mFilesDirectory); // set directory for custo files
			if (lFilesDir.exists()) // if set directory exists?
			{
				mFilesDirectory += fileSeparator; // add separator to obtain full path
			}
			else
			{ // set directory doesn't exist
				if (lFilesDir.mkdir()) // creating directory
				{
					mFilesDirectory += fileSeparator; 
				}
				else
				{ // unable to create files directory
					throw new Exception("Unable to create custo files directory '" + mFilesDirectory);
				} // unable to create files directory
			} // set directory doesn't exist
		}

		return mFilesDirectory;
	} // getFilesDirectory

	/**
	 * Get SQL files directory. If directory doesn't exists, create it.
	 * @return String
	 * @throws Exception
	 */
	public String getSqlFilesDirectory() throws Exception
	{
		// Builds <files dir>SqlFiles<sep> on first use, creating it when missing; later calls
		// return the cached path.
		if (!mSqlFilesDirectory.endsWith(fileSeparator))
		{ // if files directory is set?
			mSqlFilesDirectory=getFilesDirectory(); 
			mSqlFilesDirectory=mSqlFilesDirectory + "SqlFiles"; 

			File lFilesDir = new File(mSqlFilesDirectory); // set directory for SQL files

			if (lFilesDir.exists()) // if set directory exists?
			{
				mSqlFilesDirectory += fileSeparator; // add separator to obtain full path
			}
			else
			{ // set directory doesn't exist
				if (lFilesDir.mkdir()) // creating directory
				{
					mSqlFilesDirectory += fileSeparator; 
				}
				else
				{ // unable to create files directory
					throw new Exception("Unable to create SQL Files directory '" + mSqlFilesDirectory+ "'");
				} // unable to create files directory
			} // set directory doesn't exist
		}

		return mSqlFilesDirectory;
	} // getSqlFilesDirectory

	/**
	 * Get MQL files directory. If directory doesn't exists, create it.
	 * @return String
	 * @throws Exception
	 */
	public String getMqlFilesDirectory() throws Exception
	{
		// Same scheme as the SQL directory, with an MqlFiles subfolder.
		if (!mMqlFilesDirectory.endsWith(fileSeparator))
		{ // if files directory is set?
			mMqlFilesDirectory=getFilesDirectory(); 
			mMqlFilesDirectory=mMqlFilesDirectory + "MqlFiles"; 

			File lFilesDir = new File(mMqlFilesDirectory); // set directory for MQL files

			if (lFilesDir.exists()) // if set directory exists?
			{
				mMqlFilesDirectory += fileSeparator; // add separator to obtain full path
			}
			else
			{ // set directory doesn't exist
				if (lFilesDir.mkdir()) // creating directory
				{
					mMqlFilesDirectory += fileSeparator; 
				}
				else
				{ // unable to create files directory
					throw new Exception("Unable to create MQL Files directory '" + mMqlFilesDirectory+ "'");
				} // unable to create files directory
			} // set directory doesn't exist
		}

		return mMqlFilesDirectory;
	} // getMqlFilesDirectory




	/**
	 * Write SQL to file.
	 * @param sqlFileName String - the file name without extension
	 * @param cmdText String - the sql commands
	 * @throws Exception
	 */
	private void WriteSQL(String sqlFileName, String cmdText) throws Exception
	{

		// Null text counts as empty, and empty text writes no file, so in a batch without table
		// updates no empty SQL_PE files appear.
		if (cmdText==null) cmdText = "";

		if ((sqlFileName!=null && !sqlFileName.isEmpty()) && (!cmdText.isEmpty()))
		{

			writeToSqlFile(sqlFileName,cmdText);

		} 
	} //WriteSQL


	/**
	 * Writes UTF-8 text to <SqlFiles dir><name>.sql and returns the full path.
	 */
	public String writeToSqlFile(String sqlFileNameTMP, String cmdText) throws Exception
	{

		String sqlFName ="";

		try
		{
			String path = getSqlFilesDirectory()+ sqlFileNameTMP ;
			path =path+mSqlFileExt;
			sqlFName=path;
			/*
             Use FileOutputStream and OutputStreamWriter to set UTF-8 encoding
			 */
			File sqlFile = new File( path );

			Charset uniRepresentation = Charset.forName("UTF-8");
			// Any file with the same name is replaced. Failures are printed and thrown on.
			OutputStreamWriter sqlWriter = new OutputStreamWriter ( new FileOutputStream(sqlFile), uniRepresentation);

			try {
				sqlWriter.write (cmdText);
			}
			finally {
				sqlWriter.close ();
			}
		}
		catch ( Exception ex )
		{
			ex.printStackTrace();
			throw ex;
		}
		return sqlFName;
	}

	/**
	 * Write MQL to file, with trigger off/on formatting.
	 * @param mqlFileName String - the file name without extension
	 * @param cmdText String - the mql commands
	 * @throws Exception
	 */
	private void WriteMQL(String mqlFileName, String cmdText) throws Exception
	{
		// Defaults to wrapping the commands in trigger off and trigger on.
		WriteMQL(mqlFileName,cmdText,true);
	} //WriteMQL




	/**
	 * Write MQL to file.
	 * @param mqlFileName String - the file name without extension
	 * @param cmdText String - the mql commands
	 * @param formating boolean - wrap the commands with trigger off/on
	 * @throws Exception
	 */
	private void WriteMQL(String mqlFileName, String cmdText, boolean formating) throws Exception
	{

		if (cmdText==null) cmdText = "";

		if ((mqlFileName!=null && !mqlFileName.isEmpty()) && (!cmdText.isEmpty()))
		{

			writeToMqlFile(mqlFileName,cmdText,formating);

		} 
	} //WriteMQL




	public String  writeToMqlFile(String mqlFileNameTMP, String cmdText, boolean formating) throws Exception
	{

		String mqlFName ="";
		if (formating)
		{
			// Because each command already ends with a line separator, trigger on; ends up on its
			// own line after the last command.
			cmdText ="trigger off;"+ newline + "verbose off;"+ newline + cmdText + "trigger on;"+ newline;
		}


		try
		{
			String path = getMqlFilesDirectory()+ mqlFileNameTMP ;
			path =path+mMqlFileExt;
			mqlFName=path;
			/*
             Use FileOutputStream and OutputStreamWriter to set UTF-8 encoding
			 */
			File mqlFile = new File( path );

			Charset uniRepresentation = Charset.forName("UTF-8");
			OutputStreamWriter mqlWriter = new OutputStreamWriter ( new FileOutputStream(mqlFile), uniRepresentation);

			try {
				mqlWriter.write (cmdText);
			}
			finally {
				mqlWriter.close ();
			}
		}
		catch ( Exception ex )
		{
			ex.printStackTrace();
			throw ex;
		}
		return mqlFName;
	}


	/**
	 * Write log to file.
	 * @param logFileName String - the file name without extension
	 * @param cmdText String - the log content
	 * @throws Exception
	 */
	private void WriteLog(String logFileName, String cmdText) throws Exception
	{

		// Unlike WriteSQL, empty text still creates the file, so callers check the length first.
		if (cmdText==null) cmdText = "";

		if ((logFileName!=null && !logFileName.isEmpty()))
		{

			writeToLogFile(logFileName,cmdText);

		} 
	} //WriteLog


	public String writeToLogFile(String logFileNameTMP, String cmdText) throws Exception
	{

		String logFName ="";

		try
		{
			// Logs go straight into the files directory, not into the SQL or MQL subfolders.
			String path = getFilesDirectory()+ logFileNameTMP ;
			path =path+mLogFileExt;
			logFName=path;
			/*
			 Use FileOutputStream and OutputStreamWriter to set UTF-8 encoding
			 */
			File logFile = new File( path );

			Charset uniRepresentation = Charset.forName("UTF-8");
			OutputStreamWriter logWriter = new OutputStreamWriter ( new FileOutputStream(logFile), uniRepresentation);

			try {
				logWriter.write (cmdText);
			}
			finally {
				logWriter.close ();
			}
		}
		catch ( Exception ex )
		{
			ex.printStackTrace();
			throw ex;
		}
		return logFName;
	}

	/**
	 * Append a trace line to the claas file.
	 * @param claasFileName String - the file name without extension
	 * @param cmdText String - the trace line
	 * @throws Exception
	 */
	private void WriteClaas(String claasFileName, String cmdText) throws Exception
	{

		if (cmdText==null) cmdText = "";

		if ((claasFileName!=null && !claasFileName.isEmpty()))
		{

			writeToClaasFile(claasFileName,cmdText);

		} 
	} //WriteClaas


	/**
	 * Opens the file in append mode and adds a newline after each line; errors are printed and not
	 * thrown, so a failed trace never stops the run.
	 */
	public String writeToClaasFile(String claasFileNameTMP, String cmdText)
	{

		String logFName ="";

		try
		{
			String path = getFilesDirectory()+ claasFileNameTMP ;
			path =path+mClaasFileExt;
			logFName=path;
			/*
			 Use FileOutputStream (append mode) and OutputStreamWriter to set UTF-8 encoding
			 */
			File logFile = new File( path );

			Charset uniRepresentation = Charset.forName("UTF-8");
			OutputStreamWriter logWriter = new OutputStreamWriter ( new FileOutputStream(logFile,true), uniRepresentation);

			try {
				logWriter.write (cmdText);
				logWriter.write ("\n");
			}
			finally {
				logWriter.close ();
			}
		}
		catch ( Exception ex )
		{
			ex.printStackTrace();
		}
		return logFName;
	}

	/**
	 * For each repaired instance PID, queries the SemanticRelation paths that contain it and
	 * writes modify path commands that set that element's logical id to the new LID, plus rollback
	 * commands with the old one. Commands are written 1000 per file as MQL<pid>_<n>.mql, and
	 * RunMQL<pid>.mql runs each batch in its own transaction.
	 */
	public void updateSRs() throws Exception {

		traceln ("Update SRs started !");

		//Write time
		DateFormat df = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");

		//context variable
		Context ctx=null;

		//Iterator		
		PathQueryIterator pathIt=null;

		try {

			String pid=getCurrentProcessID();
			ctx=mainCtx.getFrameContext("RepairManager_Context_SR_"+ pid);
			//starting context abstract
			ctx.start(false);

			int nbSR=0	;

			//file variables
			int nbObjOutput2=0;

			// MQL batch numbering starts at 0, unlike the SQL files, which start at 1.
			String mqlFileName="MQL"+pid+"_"+nbObjOutput2; 

			String srsRuns="";
			StringBuilder runMqlText = new StringBuilder();
			StringBuilder srsRollbackRun2 = new StringBuilder();

			Set<String>  instPIDsToBeSetInPath =null;

			instPIDsToBeSetInPath=mMapPIDtoLIDs.keySet();

			traceln("Nb PID to look at :"+instPIDsToBeSetInPath.size());

			int i2=0; 
			for (String instPID: instPIDsToBeSetInPath)
			{
				traceln("starting "+i2+" @ "+ df.format(new Date()));i2++;
				//NEW RUN SRs Analysis

				PathQuery pathQueryObj = new PathQuery();

				pathQueryObj.setPathType("SemanticRelation");
				pathQueryObj.setVaultPattern("vplm");
				pathQueryObj.setWhereExpression("element.physicalid"+"=="+instPID);

				StringList sel = new StringList();
				sel.add("id");
				sel.add("element.order");
				sel.add("element.physicalid");
				sel.add("element.logicalid");

				pathIt =pathQueryObj.getIterator(ctx, sel,PAGE_SIZE_FOR_ITER,null);

				while(pathIt.hasNext())
				{
					PathWithSelect pathObj = pathIt.next();
					String pathId=pathObj.getSelectData("id");

					// The physicalid, order and logicalid lists are parallel, so index i3 gives
					// the three values of one path element.
					StringList elPIDList = pathObj.getSelectDataList("element.physicalid");
					for (int i3=0 ; i3<elPIDList.size() ; i3++)
					{					
						String order=  pathObj.getSelectDataList("element.order").getElement(i3).toString();
						String elPID=  pathObj.getSelectDataList("element.physicalid").getElement(i3).toString();
						String elLID=  pathObj.getSelectDataList("element.logicalid").getElement(i3).toString();

						// Only the element matching this PID is rewritten; other elements of the
						// same path are handled when their own PID is queried.
						if (!elPID.equals(instPID)) continue;

						nbSRToCorrect=nbSRToCorrect+1;
						String RepairLID=mMapPIDtoNLIDs.get(instPID);
						// Example line: modify path  <path id>  element 2 logicalid <new LID>; —
						// the element is addressed by its order within the path.
						srsRuns=srsRuns+"modify path  "+pathId+" ";
						srsRuns=srsRuns+" "+"element"+" "+order+" "+"logicalid"+" "+RepairLID+";";
						srsRuns=srsRuns+newline;
						
						srsRollbackRun2.append("modify path  ");
						srsRollbackRun2.append(pathId);
						srsRollbackRun2.append(" ");
						srsRollbackRun2.append(" element ");
						srsRollbackRun2.append(order);
						srsRollbackRun2.append(" logicalid ");
						srsRollbackRun2.append(elLID);
						srsRollbackRun2.append(";");
						srsRollbackRun2.append(newline);

						nbSR=nbSR+1;

						//check the number of SR
						if (nbSR==1000) {

							WriteMQL(mqlFileName,srsRuns);
							// Example line for batch 0: start transaction;run
							// "MQL1234_0.mql";commit transaction;output 0; — it names the file
							// without a directory.
							runMqlText.append("start transaction;run \"");
							runMqlText.append(mqlFileName);
							runMqlText.append(".mql\";commit transaction;output ");
							runMqlText.append(nbObjOutput2);
							runMqlText.append(";");
							runMqlText.append(newline);
							
							WriteMQL("Rollback"+mqlFileName,srsRollbackRun2.toString());
							nbSR=0;							
							srsRuns="";
							srsRollbackRun2.setLength(0);
							nbObjOutput2++;
							mqlFileName="MQL"+pid+"_"+nbObjOutput2;
						}




					}

				}  //end iteration on path
				// Closed after each instance, since a new iterator is opened for the next PID; the
				// finally block closes the last one again.
				if (null != pathIt)
				{pathIt.close();}
			}

			//rest of files to be generated
			if (nbSR > 0)
			{
				WriteMQL(mqlFileName, srsRuns);
				runMqlText.append("start transaction;run \"");
				runMqlText.append(mqlFileName);
				runMqlText.append(".mql\";commit transaction;output ");
				runMqlText.append(nbObjOutput2);
				runMqlText.append(";");
				runMqlText.append(newline);
				
				WriteMQL("Rollback"+mqlFileName,srsRollbackRun2.toString());
			}

			// Written without trigger wrapping, since the batch files it runs already carry their
			// own.
			if (nbSRToCorrect > 0)
			{
				runMqlText.append(newline);
				String runMqlFileName="RunMQL"+pid;
				WriteMQL(runMqlFileName,runMqlText.toString(),false);
			}

		}catch (Exception e) {	

			if (null != pathIt) {pathIt.close();}
			if (ctx !=null) {
				try {
					ctx.abort();
				} catch (Exception e1) {
				}
			}
			e.printStackTrace();
			throw new Exception ("RepairManager: Execution failed."+e);
		}
		finally{	

			if (null != pathIt) {pathIt.close(); }
			if ( ctx != null)
			{
				try {
					// Abort runs on every exit path; the query context is only read, and the path
					// changes exist only in the written files.
					ctx.abort();
					ctx.shutdown();
				} catch (Exception e) {
					e.printStackTrace(); 
				}
			}

		}


	}



}
