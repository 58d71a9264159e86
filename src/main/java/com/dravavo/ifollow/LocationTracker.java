/*
 * Learns a person's usual places from location fixes and classifies each new fix against them. The
 * constructor loads stored stays, runs, manual points and cell records, then calls onNewDay. When
 * the calendar date has changed, onNewDay rebuilds the previous day's path into timed segments and
 * merges nearby ones. It then reinforces or decays stay and run weights and saves the results.
 * Each fix reaches processLocation directly, through onCellFix, or through matchCellTower.
 * processLocation sets the shared static mode and may fill pendingStay. isStayTime later reads the
 * mode transition. Candidate and dwell fields are always reset together and must stay consistent.
 */
package com.dravavo.ifollow;

import android.content.Context;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class LocationTracker {
	
	/**
	 * Last classification made by processLocation or confirmStay: 1 near a 'Y' stay, 2 near a slot
	 * stay or manual stay, 3 near a run, 4 dwell longer than 20 minutes, 5 confirmed candidate
	 * path; -1 before any. It is static, so every instance shares it.
	 */
	public static int mode=-1;
	/**
	 * The mode value just before its latest assignment; isStayTime reacts only while the two
	 * differ.
	 */
	private int prevMode;
	
	/**
	 * Filled by processLocation and confirmStay. type matches the return code, and source holds
	 * maxAccuracy or peakAccuracy.
	 */
	public class StayResult{
		public double[] lats;
		public double[] lngs;
		public int source;
		public int count;
		/**
		 * Equals the negative return code: -1 for a dwell stay, -2 for a confirmed candidate path.
		 */
		int type;
		/**
		 * Minutes on the -1 path (minute - stayStart), but seconds on the -2 paths (candidate
		 * minutes times 60, or the fixed 300 from confirmStay).
		 */
		int duration;
	}
	/**
	 * Replaced by each detection and never cleared afterwards; a caller reads it after a negative
	 * return from processLocation.
	 */
	public StayResult pendingStay;
	
	/**
	 * Static and set by the constructor; every DbAccess in the class is opened with it, including
	 * those in helpers that run before the constructor finishes.
	 */
	private static Context appContext;
	/**
	 * Device wall-clock seconds of the last non-test processLocation call. A gap over 600 seconds
	 * clears the candidate and dwell state. The initial 0 makes the first call clear it.
	 */
	private int startTime;
	/**
	 * Minute of day at which the current dwell began, or -1 when there is no dwell.
	 */
	private int stayStart;
	/**
	 * A dwell breaks when a fix lies farther than this from the anchor. It is recomputed from the
	 * current accuracy whenever accuracy worsens.
	 */
	private int stayRadius;
	private double anchorLongitude;
	private double anchorLatitude;
	/**
	 * Minute of day of the last fix that landed more than 100 from the remembered position; -1
	 * until the first fix.
	 */
	private int lastMoveMinute;
	private double lastLongitude;
	private double lastLatitude;
	/**
	 * Largest accuracy value seen during the current dwell; reported as the source of a -1 result.
	 */
	private int maxAccuracy;
	private int runStart;
	/**
	 * Minute of day at which candidate collection started, or -1; addLocation appends to
	 * candidatePoints only while it is not -1.
	 */
	private int candidateStart;
	/**
	 * Largest accuracy among checkGps fixes since the candidate started; -1 after every reset.
	 */
	private int peakAccuracy;
	
	/**
	 * Position last reported by isStayTime; -1 means none yet.
	 */
	private double stayLongitude;
	private double stayLatitude;
		
	/**
	 * Today's fixes, timed in seconds since local midnight, buffered until the next flush to
	 * location_today. After buildDaySegments it instead holds the whole day as segments with
	 * start, end and duration.
	 */
	private ArrayList<PathPoint> pathPoints;
	/**
	 * Learned stays kept sorted by slot (time), possibly several per slot. Lookups that stop at
	 * the first later slot depend on this order, so inserts must go before the next slot's head.
	 */
	private ArrayList<StayPoint> stays;
	/**
	 * Learned route points. Consecutive entries with equal time form one polyline in updateRuns.
	 */
	private ArrayList<StayPoint> runs;
	/**
	 * Manual points added since the last day rollover; onNewDay folds them into stays and runs,
	 * then clears them.
	 */
	private ArrayList<TimedPoint> authStays;
	private ArrayList<TimedPoint> authRuns;
	/**
	 * Cell-tower fixes no older than three days, newest first as loaded, at most 10000.
	 */
	private ArrayList<CellRecord> cellRecords;
	private ArrayList<PathPoint> candidatePoints;
	private ArrayList<PathPoint> recentPoints;
	/**
	 * Indexed by 5-minute slot of the day; each non-null entry is the first element of stays with
	 * that time. Rounding gives slots 0..288, so 300 entries suffice.
	 */
	private StayPoint[] staysByIndex;
	
	/**
	 * Device seconds at which pendingCell was set; 0 when there is none.
	 */
	private static long lastCellFixTime=0;
	
	private int lastEnterTime=-1;
	private int lastExitTime=-1;
	/**
	 * Seconds since midnight of the last flush. With -1, the first point at or after 1799 seconds
	 * triggers one.
	 */
	private int lastFlushTime;
	
	/**
	 * time is seconds since midnight in pathPoints but epoch seconds in candidatePoints and
	 * recentPoints. valid turns false once mergeNearbyPoints folds the point into another.
	 */
	private class PathPoint{
		public int startTime;
		public int endTime;
		public double latitude;
		public double longitude;
		public int time;
		public int duration;
		public boolean valid;
		public boolean fromAuth;
		
		public PathPoint(double la,double lo,int t)
		{
			latitude=la;
			longitude=lo;
			time=t;
			duration=0;
			valid=true;
		}
		public PathPoint(double la,double lo,boolean f,int t)
		{
			latitude=la;
			longitude=lo;
			fromAuth=f;
			time=t;
			duration=0;
			valid=true;
		}
	}
	/**
	 * For stays, time is a 5-minute slot index. value is a weight that grows by 10 per confirming
	 * day and shrinks by subtractValue per missed day. updateSubtractValueTime is the epoch second
	 * when the decay step last changed, or -1 after reinforcement.
	 */
	private class StayPoint{
		public double latitude;
		public double longitude;
		public int time;
		/**
		 * 'N' ordinary, 'Y' picked by markFrequentStays, 'y' an ordinary stay lying within 40 of a
		 * 'Y' one.
		 */
		public char isSleep;
		public int value;
		public int subtractValue;
		public int updateSubtractValueTime;
	}
	private class TimedPoint{
		public double latitude;
		public double longitude;
		public int time;
		
		public TimedPoint(double la,double lo,int t)
		{
			time=t;
			latitude=la;
			longitude=lo;
		}
	}
	
	/**
	 * Position and accuracy of the last non-test fix passed to processLocation.
	 */
	public double latitude;
	public double longitude;
	public int accuracy;
	public int sourceType;
	public String macAddress;
	/**
	 * Raw values from the last onCellFix call, kept even when processLocation ignores them.
	 */
	public double fixLatitude;
	public double fixLongitude;
	
	
	/**
	 * t is seconds since midnight. Once 1800 seconds have passed since the last flush, the whole
	 * buffer is written in one transaction and emptied, so at most about half an hour of points
	 * lives only in memory.
	 */
	private void addPathPoint(double la,double lo,int t)
	{
		pathPoints.add(new PathPoint(la,lo,t));
		if (t-lastFlushTime>=1800.0f)  //30 minutes
		{
			lastFlushTime=t;
			int n=pathPoints.size();
			if (n > 0)
			{
				DbAccess dbAccess = new DbAccess(appContext );
				dbAccess.open();
				dbAccess.db.beginTransaction();
				PathPoint pt;
				for (int i=0; i<n; i++)
				{
					pt=pathPoints.get(i);
		        	dbAccess.db.execSQL("insert into location_today(gettime,latitude,longitude) values(?,?,?)",new Object[]{pt.time,pt.latitude,pt.longitude});
				}
		    	dbAccess.db.setTransactionSuccessful();
		    	dbAccess.db.endTransaction();
		    	dbAccess.close();
				
				pathPoints.clear();
			}
		}
	}
	
	/**
	 * Takes epoch seconds t. The path buffer gets seconds since local midnight: 08:30 maps to
	 * 30600. Candidates keep epoch t and are added only while collecting and when the caller
	 * allows it.
	 */
	private void addLocation(double la,double lo,boolean fromAuth,int t,boolean addCandidate)
	{
		Date today=new Date(t*1000L);
		Date d1=new Date(today.getYear(),today.getMonth(),today.getDate(),0,0,0);
		
		// seconds since midnight
		addPathPoint(la,lo,t-(int) (d1.getTime()/1000L));
		if (candidateStart>-1)
		{
			if (addCandidate)
				candidatePoints.add(new PathPoint(la,lo,fromAuth,t));
		}
	}
	
	/**
	 * Fills the in-memory lists from the database; the lists and staysByIndex must already exist.
	 * The ascending order on time makes the first row of each slot become its index head.
	 */
	private void loadRecentData(int t)
	{
		int key, oldkey;
		StayPoint sp;
		CellRecord cr;
		
		DbAccess dbAccess = new DbAccess(appContext );
		dbAccess.open();
		dbAccess.query("select * from location_stay order by time ASC",null);
		oldkey=-1;
		while (dbAccess.moveToNext())
		{
			sp=new StayPoint();
			sp.time=dbAccess.getInt("time");
			sp.latitude=dbAccess.getDouble("latitude");
			sp.longitude=dbAccess.getDouble("longitude");
			sp.isSleep=dbAccess.getChar("issleep");
			sp.value=dbAccess.getInt("value");
			sp.subtractValue=dbAccess.getInt("subtractValue");
			sp.updateSubtractValueTime=dbAccess.getInt("updateSubtractValueTime");
			
			stays.add(sp);
			key=sp.time;
			if (key!=oldkey)
			{
				oldkey=key;
				// Stored times are slot numbers and must lie in 0..299 to fit the index.
				staysByIndex[key]=sp;
			}
		}
		dbAccess.closeCursor();

		dbAccess.query("select * from location_run  order by time ASC",null);
		while (dbAccess.moveToNext())
		{
			sp=new StayPoint();
			sp.time=dbAccess.getInt("time");
			sp.latitude=dbAccess.getDouble("latitude");
			sp.longitude=dbAccess.getDouble("longitude");
			sp.value=dbAccess.getInt("value");
			sp.subtractValue=dbAccess.getInt("subtractValue");
			sp.updateSubtractValueTime=dbAccess.getInt("updateSubtractValueTime");
			runs.add(sp);
		}
		dbAccess.closeCursor();

		dbAccess.query("select * from location_authstay  order by time ASC",null);
		while (dbAccess.moveToNext())
		{
			authStays.add(new TimedPoint(dbAccess.getDouble("latitude"),dbAccess.getDouble("longitude"),dbAccess.getInt("time")));
		}
		dbAccess.closeCursor();

		dbAccess.query("select * from location_authrun  order by time ASC",null);
		while (dbAccess.moveToNext())
		{
			authRuns.add(new TimedPoint(dbAccess.getDouble("latitude"),dbAccess.getDouble("longitude"),dbAccess.getInt("time")));
		}
		dbAccess.closeCursor();

		int cnt=0;
		dbAccess.query("select * from map_gps  order by createTime DESC",null);
		// Rows come newest first, so the first row older than three days means every later row is
		// older too; the loop stops there. Those rows are then deleted from the table.
		while (cnt<10000 && dbAccess.moveToNext())
		{
			cnt++;
			cr=new CellRecord(dbAccess.getInt("lac"),dbAccess.getInt("cid"),dbAccess.getInt("sid"),dbAccess.getString("macAddress"),dbAccess.getDouble("latitude"),dbAccess.getDouble("longitude"),dbAccess.getInt("accuracy"),dbAccess.getInt("updateTime"),dbAccess.getInt("createTime"));
			
			if (t-cr.createTime>86400*3) break;
			cellRecords.add(cr);
		}
		dbAccess.closeCursor();	
		dbAccess.db.execSQL("delete from map_gps where createTime<?",new Object[]{t-3*86400});	
		dbAccess.close();
	}
	
	
	/**
	 * Replaces both tables wholesale with the in-memory lists. The deletes run outside the
	 * transactions that insert the rows.
	 */
	private void saveStays()
	{
		StayPoint sp;
		DbAccess dbAccess = new DbAccess(appContext );
		dbAccess.open();
		dbAccess.execute("delete from location_stay",null);
    	dbAccess.db.beginTransaction();
    	int size=stays.size();
    	for (int i=0; i<size; i++)
    	{
    		sp=stays.get(i);
        	dbAccess.db.execSQL("insert into location_stay(time,latitude,longitude,issleep,value,subtractValue,updateSubtractValueTime) values(?,?,?,?,?,?,?)",new Object[]{sp.time,sp.latitude,sp.longitude,sp.isSleep,sp.value,sp.subtractValue,sp.updateSubtractValueTime});
    	}
    	dbAccess.db.setTransactionSuccessful();
    	dbAccess.db.endTransaction();

		dbAccess.execute("delete from location_run",null);
    	dbAccess.db.beginTransaction();
    	size=runs.size();
    	for (int i=0; i<size; i++)
    	{
    		sp=runs.get(i);
        	dbAccess.db.execSQL("insert into location_run(time,latitude,longitude,value,subtractValue,updateSubtractValueTime) values(?,?,?,?,?,?)",new Object[]{sp.time,sp.latitude,sp.longitude,sp.value,sp.subtractValue,sp.updateSubtractValueTime});
    	}
    	dbAccess.db.setTransactionSuccessful();
    	dbAccess.db.endTransaction();
    	dbAccess.close();
	}
	
	
	/**
	 * Walks the valid points in order. Each run of consecutive points within minDistance of the
	 * group's longest point is merged into that point. The chain stops at the first point that is
	 * too far away. Example: durations 5, 600, 5, all close together. The middle point wins, its
	 * duration becomes 610, and it spans from the first point's start to the last point's end.
	 * Losers take its coordinates and are marked invalid. onNewDay calls it with widening radii 5,
	 * 10, 20 and 40.
	 */
	private void mergeNearbyPoints(int minDistance)
	{
		int size=pathPoints.size();
		int i,j,startTime,endTime;
		double a,b,c;
		
		PathPoint maxPt,pt;
		
		ApiHelper ah=new ApiHelper(null);
		ApiHelper.CoordConverter cc=ah.new CoordConverter();
		
		List<PathPoint> sublist=new ArrayList<PathPoint>();
		if (size<2) return;
		
		i=0;
		while (i<size)
		{
			while (i<size && !pathPoints.get(i).valid) i++;
			if (i>=size) break;
			maxPt=pathPoints.get(i);
			sublist.add(maxPt);
			startTime=maxPt.startTime;
			endTime=maxPt.endTime;
			
			a=maxPt.latitude;
			b=maxPt.longitude;			
			
			j=i+1;
			while (j<size)
			{
				pt=pathPoints.get(j);
				if (!pt.valid)
				{
					j++;
					continue;
				}
				
				c=cc.distance(a,b,pt.latitude,pt.longitude);				
				if (c<=minDistance)
				{
					sublist.add(pt);
					endTime=pt.endTime;
					// The reference position moves to the longest point, so later points are
					// measured from the dominant spot, not the first one.
					if (pt.duration>maxPt.duration)
					{
						maxPt=pt;
						a=maxPt.latitude;
						b=maxPt.longitude;
					}
				}
				else break;
				j++;
			}
			
			//merge the points in the sublist into the maxPt
			int k=sublist.size();			
			maxPt.startTime=startTime;
			maxPt.endTime=endTime;
			for (int m=0; m<k; m++)
			{
				pt=sublist.get(m);
				if (pt==maxPt) continue;
				pt.latitude=maxPt.latitude;
				pt.longitude=maxPt.longitude;
				if (pt.valid)
				{
					maxPt.duration+=pt.duration;
					pt.valid=false;
				}
			}
			sublist.clear();
			
			// j is the first point that broke the chain, or size, so every point is visited once
			// per pass.
			i=j;
		}
	}
	
	
	/**
	 * Flushes the remaining buffer, then reloads the whole day in time order. Each point is given
	 * a segment lasting until the next point starts, so a long gap between fixes becomes a long
	 * duration. The final point keeps the default 5 seconds.
	 */
	private void buildDaySegments()
	{
		DbAccess db=new DbAccess(appContext);
		int size=pathPoints.size();
		PathPoint pt=null,pt1=null;
		
		if (size>0)
		{
			db.open();
			db.db.beginTransaction();
			for (int i=0; i<size; i++)
			{
				pt=pathPoints.get(i);
	        	db.db.execSQL("insert into location_today(gettime,latitude,longitude) values(?,?,?)",new Object[]{pt.time,pt.latitude,pt.longitude});
			}
	    	db.db.setTransactionSuccessful();
	    	db.db.endTransaction();
	    	db.close();
			pathPoints.clear();
		}
		
		int lt;
		double ltla,ltlo;
		db.open();
		// The previous day's final fix, stored by onNewDay; lt stays -1 when there is none.
		db.query("select * from preday_last_state",null);
		if (db.moveToNext())
		{
			ltla=db.getDouble("latitude");
			ltlo=db.getDouble("longitude");
			lt=db.getInt("gettime");
		}
		else
		{
			lt=-1;
			ltla=0.0;
			ltlo=0.0;	
		}
		db.closeCursor();

		db.query("select * from location_today order by gettime ASC",null);
		while (db.moveToNext())
		{
			pt=new PathPoint(db.getDouble("latitude"),db.getDouble("longitude"),db.getInt("gettime"));
			pathPoints.add(pt);
			pt.startTime=pt.time;
			
			if (pt1==null)
			{
				if (lt<0)
				{
					pt.duration=5;
					pt.endTime=pt.time+pt.duration-1;
					pt1=pt;
					continue;
				}
				// Overnight case: yesterday's last fix came after 19:00, today's first before
				// 8:00, and within 100 of it. A point at time 0 then covers 0..first-1. Example:
				// 22:00 yesterday, then 06:30 today at the same place, gives a segment of 23400
				// seconds.
				if (lt>68400)  //19:00
				{
					if (pt.time<28800)  //8:00
					{
						ApiHelper ah=new ApiHelper(null);
						ApiHelper.CoordConverter cc=ah.new CoordConverter();
						if (cc.distance(ltla,ltlo,pt.latitude,pt.longitude)<100)
						{
							if (pt.time>0)
							{
								pt1=new PathPoint(pt.latitude,pt.longitude,0);
								pt1.startTime=0;
								pt1.endTime=pt.time-1;
								pt1.duration=pt1.endTime-pt1.startTime+1;
								pathPoints.add(0,pt1);
							}
							pt.duration=5;
							pt.endTime=pt.time+pt.duration-1;
							pt1=pt;
							continue;
						}
					}
				}
					
				pt.duration=5;					
				pt.endTime=pt.time+pt.duration-1;
				pt1=pt;
				continue;
			}
			
			pt.duration=5;
			pt.endTime=pt.time+pt.duration-1;
			// The previous segment ends one second before this point. A point at time 0 or 1 would
			// give an end of 0 or less, so the end is forced one past the start.
			pt1.endTime=pt.time-1;
			if (pt1.endTime<=0)
				pt1.endTime=pt1.startTime+1;
			pt1.duration=pt1.endTime-pt1.time+1;
			pt1=pt;
		}
		db.closeCursor();	
	    db.close();	
	}
	
	

	/**
	 * Checks each stay against yesterday's segments. Slot 102 covers seconds 30600 and gets the
	 * window 29400..31800, plus or minus 20 minutes. A valid segment of at least 1200 seconds that
	 * overlaps the window and lies within 40 reinforces the stay. Otherwise the stay decays.
	 */
	private void updateStayWeights(int t)
	{
		int tempMin,tempMax;
		int size1,size2;
		PathPoint pt;
		StayPoint sp;
		boolean ok;
		double a,b,c,d;
		
		size1=pathPoints.size();
		
		size2=stays.size();

		ApiHelper ah=new ApiHelper(null);
		ApiHelper.CoordConverter cc=ah.new CoordConverter();
		
		for (int i=0; i<size2; i++)
		{
			sp=stays.get(i);
			tempMin=sp.time*300-1200;
			if (tempMin<0) tempMin=0;
			tempMax=sp.time*300+1200;
			
			a=sp.latitude;
			b=sp.longitude;
			
			ok=false;
			for (int j=0; j<size1; j++)
			{
				pt=pathPoints.get(j);
				// Relies on pathPoints being in time order; nothing later can start inside the
				// window.
				if (pt.time>tempMax) break;
				if (!pt.valid) continue;
				if (pt.duration>=1200)
				{
					if (pt.time+pt.duration>=tempMin)
					{
						c=pt.latitude;
						d=pt.longitude;					
						if (cc.distance(a,b,c,d)>40)
						{
							continue;
						}
						else
						{
							ok=true;
							break;
						}
					}
					else continue;
				}
			}
			if (ok)
			{
				sp.value+=10;
				sp.subtractValue=1;
				sp.updateSubtractValueTime=-1;
			}
			else
			{
				// A miss subtracts the current step. The step doubles each time more than 795600
				// seconds pass since the last doubling. With step 1 and value 10, ten misses in a
				// row remove the stay.
				sp.value-=sp.subtractValue;
				if (sp.updateSubtractValueTime<0)
					sp.updateSubtractValueTime=t;
				else if (t-sp.updateSubtractValueTime>795600)
				{
					sp.subtractValue*=2;
					sp.updateSubtractValueTime=t;
				}
				if (sp.value<=0)
				{
					// When the removed stay is its slot's index head, the head passes to the next
					// entry if that entry shares the slot; otherwise the slot becomes empty.
					if (staysByIndex[sp.time]==sp)
					{
						if (i==stays.size()-1) staysByIndex[sp.time]=null;
						else
						{
							if (stays.get(i+1).time==sp.time)
								staysByIndex[sp.time]=stays.get(i+1);
							else staysByIndex[sp.time]=null;
						}
					}
					stays.remove(i);
					i--;
					size2--;
				}
			}
		}
	}

	/**
	 * Turns each manual stay into slot stays. Every valid segment of at least 1200 seconds within
	 * 40 of it is walked in 5-minute steps. Example: seconds 30000..31800 give minutes 500..530,
	 * so slots 100..105 each get at most one new point at the manual position.
	 */
	private void addCellStays()
	{
		int size1=authStays.size();
		int size2=pathPoints.size();
		int size3=stays.size();
		PathPoint pt1;
		TimedPoint tp1;
		StayPoint sp,sp1;
		int i,j,k,m,time,tempMin,tempMax;
		double a,b,c,d;
		boolean newpt;

		ApiHelper ah=new ApiHelper(null);
		ApiHelper.CoordConverter cc=ah.new CoordConverter();
		
		for (i=0; i<size1; i++)
		{
			tp1=authStays.get(i);
			for (j=0; j<size2; j++)
			{
				pt1=pathPoints.get(j);
				if (!pt1.valid) continue;
				if (pt1.duration>=1200)
				{
					a=tp1.latitude;
					b=tp1.longitude;
					c=pt1.latitude;
					d=pt1.longitude;
					if ((int) cc.distance(a,b,c,d)>40) continue;
					tempMin=pt1.startTime/60;
					tempMax=pt1.endTime/60;
					for (k=tempMin; k<tempMax; k+=5)
					{
						time=k/5;
						if (k%5>=3) time++;
						// An empty slot gets a new head, inserted before the next occupied slot's
						// head to keep stays sorted. It lies at the manual position, so the scan
						// below finds it within 30 and adds no duplicate.
						if (staysByIndex[time]==null)
						{
							sp=new StayPoint();
							sp.latitude=tp1.latitude;
							sp.longitude=tp1.longitude;
							sp.time=time;
							sp.isSleep='N';
							sp.value=10;
							sp.updateSubtractValueTime=-1;
							sp.subtractValue=1;
							
							for (m=time+1; m<300; m++)
								if (staysByIndex[m]!=null) break;
							if (m<300)
							{
								m=stays.indexOf(staysByIndex[m]);
								stays.add(m,sp);
							}
							else
							{
								stays.add(sp);
							}

							staysByIndex[time]=sp;
							size3++;
						}
						
						// Scans only this slot's entries and adds another point only when none is
						// within 30 of the manual point.
						m=stays.indexOf(staysByIndex[time]);
						newpt=true;
						while (m<size3)
						{
							sp1=stays.get(m);
							if (sp1.time!=time) break;
							if (cc.distance(sp1.latitude,sp1.longitude,a,b)<=30)
							{
								newpt=false;
								break;
							}
							m++;
						}
						if (newpt)
						{
							sp=new StayPoint();
							sp.latitude=tp1.latitude;
							sp.longitude=tp1.longitude;
							sp.time=time;
							sp.isSleep='N';
							sp.value=10;
							sp.updateSubtractValueTime=-1;
							sp.subtractValue=1;
							
							for (m=time+1; m<300; m++)
								if (staysByIndex[m]!=null) break;
							if (m<300)
							{
								m=stays.indexOf(staysByIndex[m]);
								stays.add(m,sp);
							}
							else
							{
								stays.add(sp);
							}
							size3++;
						}
					}
				}
			}
		}
	}
	
	
	/**
	 * Scores runs against yesterday's moving segments (duration under 1200). Runs that share a
	 * time form a projected polyline. Each polyline's weight is its largest spread from its first
	 * vertex. Groups of one point keep weight 1 and have no edges, so they can never match. A
	 * group counts as travelled once two hits on it lie at least weight/3 apart. Weight 90 needs
	 * 30; weight 1 needs 0.
	 */
	private void updateRuns(int t)
	{
		class Pt{
			public ArrayList<Double> lats;
			public ArrayList<Double> lngs;
			public int slot;
			public int weight;
		}
		class PtResult{
			public int id;
			public double latitude;
			public double longitude;
			
			PtResult(int id,double latitude,double longitude){
				this.id=id;
				this.latitude=latitude;
				this.longitude=longitude;
			}
		}
		
		double a,b,c,d;
		double[] xy={0,0};
		int size1,size2;
		int i,j,k,m;
		int len;
		PathPoint pt1;
		Pt pt, pt0;
		StayPoint sp, sp0, sp1, prev;
		PtResult presult,presult1;
		
		size1=pathPoints.size();
		
		ApiHelper ah=new ApiHelper(null);
		ApiHelper.CoordConverter cc=ah.new CoordConverter();
		
		ArrayList<Integer> ids=new ArrayList<Integer>();
		ArrayList<PtResult> result=new ArrayList<PtResult>();
		ArrayList<Pt> p=new ArrayList<Pt>();
		
		size2=runs.size();
		pt=null;
		sp0=null;
		prev=null;
		for (i=0; i<size2; i++)
		{
			sp1=runs.get(i);
			if (sp0==null)
			{
				pt=new Pt();
				pt.lats=new ArrayList<Double>();
				pt.lngs=new ArrayList<Double>();
				pt.slot=sp1.time;
				pt.weight=1;
				
				xy=cc.project(sp1.latitude,sp1.longitude);
				pt.lats.add(new Double(xy[0]));
				pt.lngs.add(new Double(xy[1]));				
				
				sp0=sp1;
			}
			else if (sp1.time!=sp0.time)
			{
				int n,size0;
				// the group has more than one point
				if (sp0!=prev)
				{
					n=0;
					a=pt.lats.get(0);
					b=pt.lngs.get(0);
					size0=pt.lats.size();
					for (m=1; m<size0; m++)
					{
						c=pt.lats.get(m);
						d=pt.lngs.get(m);
						n=(int) cc.distanceBetween(c, d, a, b);
						if (n>pt.weight) pt.weight=n;
					}
				}
				p.add(pt);

				pt=new Pt();
				pt.lats=new ArrayList<Double>();
				pt.lngs=new ArrayList<Double>();
				pt.slot=sp1.time;
				pt.weight=1;
				
				xy=cc.project(sp1.latitude,sp1.longitude);
				pt.lats.add(new Double(xy[0]));
				pt.lngs.add(new Double(xy[1]));

				sp0=sp1;
			}
			else
			{
				xy=cc.project(sp1.latitude,sp1.longitude);
				pt.lats.add(new Double(xy[0]));
				pt.lngs.add(new Double(xy[1]));
			}
			prev=sp1;
		}
		// Closes the final group, which the loop only closes when a new time appears. A lone final
		// point is not added at all.
		if (sp0!=null && sp0!=prev)
		{
			int n,size0;
			n=0;
			a=pt.lats.get(0);
			b=pt.lngs.get(0);
			size0=pt.lats.size();
			for (m=1; m<size0; m++)
			{
				c=pt.lats.get(m);
				d=pt.lngs.get(m);
				n=(int) cc.distanceBetween(c, d, a, b);
				if (n>pt.weight) pt.weight=n;
			}
			p.add(pt);
		}
		len=p.size();
		for (i=0; i<size1; i++)
		{
			pt1=pathPoints.get(i);
			if (pt1.duration<1200)
			{
				xy=cc.project(pt1.latitude,pt1.longitude);
				for (j=0; j<len; j++)
				{
					pt0=p.get(j);
					if (ids.contains(new Integer(pt0.slot))) continue;
					
					int size0=pt0.lats.size()-1;
					for (k=0; k<size0; k++)
					{
						a=pt0.lats.get(k);
						b=pt0.lngs.get(k);
						c=pt0.lats.get(k+1);
						d=pt0.lngs.get(k+1);
						// Records the first hit per group. A later hit far enough from it confirms
						// the group, and confirmed slots are skipped from then on.
						if (cc.distanceToSegment(a,b,c,d,xy[0],xy[1])<25.0f)
						{
							presult=null;
							for (m=0; m<result.size(); m++)
							{
								presult1=result.get(m);
								if (presult1.id==pt0.slot)
								{
									presult=presult1;
									break;
								}
							}
							
							if (m<result.size())
							{
								if (cc.distanceBetween(xy[0],xy[1],presult.latitude,presult.longitude)>=pt0.weight/3)
								{
									ids.add(new Integer(presult.id));
									result.remove(m);
								}
							}
							else
							{
								result.add(new PtResult(pt0.slot,xy[0],xy[1]));
							}
							break;
						}
					}
				}
			}
		}
		
		size2=runs.size();
		// Same reinforce or decay rule as updateStayWeights, but keyed on confirmed group times; a
		// removed run leaves no index to fix.
		for (i=0; i<size2; i++)
		{
			sp=runs.get(i);
			if (ids.contains(new Integer(sp.time)))
			{
				sp.value+=10;
				sp.subtractValue=1;
				sp.updateSubtractValueTime=-1;
			}
			else
			{
				sp.value-=sp.subtractValue;
				if (sp.updateSubtractValueTime<0) sp.updateSubtractValueTime=t;
				else if (t-sp.updateSubtractValueTime>795600)
				{
					sp.subtractValue*=2;
					sp.updateSubtractValueTime=t;
				}
				if (sp.value<=0)
				{
					runs.remove(i);
					i--;
					size2--;
				}
			}
		}		
	}
	
	
	/**
	 * Manual route points join runs with a fresh weight of 10. onNewDay calls this after
	 * updateRuns, so they are not decayed on the day they are added.
	 */
	private void loadAuthRuns()
	{
		int size1=authRuns.size();
		TimedPoint tp1;
		StayPoint sp;
		
		for (int i=0; i<size1; i++)
		{
			tp1=authRuns.get(i);
			sp=new StayPoint();
			sp.time=tp1.time;
			sp.latitude=tp1.latitude;
			sp.longitude=tp1.longitude;
			sp.value=10;
			sp.updateSubtractValueTime=-1;
			sp.subtractValue=1;
			runs.add(sp);
		}

	}
	
	/**
	 * Looks for a place present across the early morning. Each ordinary stay in slots 0..72 (up to
	 * 06:00) counts the slots 0..72 holding any stay within 40 of it. More than 60 of those 73
	 * slots marks it 'Y', unless an earlier marked stay lies within 40. Ordinary stays near any
	 * 'Y' then become 'y'.
	 */
	private void markFrequentStays()
	{
		int size1=stays.size();
		boolean markSleep=false;
		double a=0,b=0,c,d,temp1,k;
		StayPoint sp,sp1;
		int i,j,m,time,time1,len;
		
		ApiHelper ah=new ApiHelper(null);
		ApiHelper.CoordConverter cc=ah.new CoordConverter();
		
		for (i=0; i<size1; i++)
		{
			sp=stays.get(i);
			if (sp.isSleep!='N') continue;
			
			time=sp.time;
			// stays is sorted by slot, so the first stay past slot 72 ends the search.
			if (time>72)
				break;

			a=sp.latitude;
			b=sp.longitude;
			k=0;
			for (time1=0; time1<73; time1++)
			{
				sp1=staysByIndex[time1];
				if (sp1!=null)
				{
					m=stays.indexOf(sp1);
					for (j=m; j<size1; j++)
					{
						sp1=stays.get(j);
						if (sp1.time>time1) break;
						else
						{
							c=sp1.latitude;
							d=sp1.longitude;
							
						    temp1=cc.distance(a,b,c,d);
						    
						    if (temp1<40.0f)
						    {
						    	k++;
						    	break;
						    }
						}
					}
				}
			}
			// j reaching i means no earlier marked stay lies within 40, so this one becomes a new
			// 'Y'.
			if (k>60)
			{
				//check with points above in my list
				for (j=0; j<i; j++)
				{
					sp1=stays.get(j);
					if (sp1.isSleep=='N') continue;
					
					c=sp1.latitude;
					d=sp1.longitude;
					
				    temp1=cc.distance(a,b,c,d);
					
					if (temp1<40.0f)
						break;
				}				
				if (j==i)
				{
					sp.isSleep='Y';
					markSleep=true;
				}
			}
		}
		
		if (markSleep)
		{
			for (i=0; i<size1; i++)
			{
				sp=stays.get(i);
				if (sp.isSleep=='Y')
				{
					a=sp.latitude;
					b=sp.longitude;
					len=stays.size();
					for (j=0; j<len; j++)
					{
						sp1=stays.get(j);
						if (sp1.isSleep!='N') continue;
						
						c=sp1.latitude;
						d=sp1.longitude;
						
					    temp1=cc.distance(a,b,c,d);
					    
					    if (temp1<40)
					    	sp1.isSleep='y';
					}
				}
			}
		}
	}
	
	/**
	 * Finds where the dwell's fixes cluster. Durations start as counts of 1. Each adjacent chain
	 * within radius k collapses into its heavier point, which keeps its position and absorbs the
	 * counts. Example: A and B within 5 become one point with count 2. The radius grows by 5 per
	 * pass until one point is left. processLocation calls it only with the current fix in the
	 * list.
	 */
	private PathPoint getDominantPoint()
	{
		int i, j, k;
		double a,b,c,d,distance;
		PathPoint pt1, pt2;
		int n=recentPoints.size();

		ApiHelper ah=new ApiHelper(null);
		ApiHelper.CoordConverter cc=ah.new CoordConverter();
		
		for (i=0; i<n; i++)
		{
			pt1=recentPoints.get(i);
			pt1.duration=1;
		}
		
		// merge neighbouring points with a growing radius until one point is left
		k=5;
		while (true)
		{
			n=recentPoints.size();
			i=0;
			while (i<n)
			{
				pt1=recentPoints.get(i);
				j=i+1;
				while (j<n)
				{
					pt2=recentPoints.get(j);
					
					a=pt1.latitude;
					b=pt1.longitude;
					c=pt2.latitude;
					d=pt2.longitude;
					distance=cc.distance(a,b,c,d);
					
					if (distance<=k)
					{
						if (pt2.duration>pt1.duration)
						{
							// Moves the heavier point into slot i and removes the old occupant;
							// the duplicate at j goes next, so the list never holds a point twice.
							recentPoints.add(i,pt2);
							recentPoints.remove(i+1);
							pt2.duration+=pt1.duration;
						}
						else
						{
							pt1.duration+=pt2.duration;
							pt2=pt1;
						}
						recentPoints.remove(j);
						n--;
						pt1=pt2;
						
						continue;
					}
					else
					{
						break;
					}					
				}
				i++;
			}
			if (n==1)
			{
				return recentPoints.get(0);
			}
			else k+=5;
		}
	}
	
	/**
	 * Drops trailing non-manual candidates, always keeping at least one. With 10 or more left, the
	 * collection is discarded when its start-to-end distance is under a quarter of its summed hop
	 * lengths. Example: hops totalling 400 with an end-to-end distance of 90 are discarded, since
	 * 90 < 100.
	 */
	private void trimCandidates()
	{	
		int n,i;
		double a,b,c,d;
		int totalDistance;
		PathPoint pt1, pt2;
		
		ApiHelper ah=new ApiHelper(null);
		ApiHelper.CoordConverter cc=ah.new CoordConverter();
		
		if (candidatePoints.size()<10) return;
		n=candidatePoints.size();
		while (n>1)
		{
			if (candidatePoints.get(n-1).fromAuth)
				break;
			candidatePoints.remove(n-1);
			n--;
		}
		
		if (n==0)
		{
			candidateStart=-1;
			candidatePoints.clear();
			peakAccuracy=-1;
		}
		
		if (n<10) return;
		n=candidatePoints.size()-1;
		totalDistance=0;
		for (i=0; i<n; i++)
		{
			pt1=candidatePoints.get(i);
			pt2=candidatePoints.get(i+1);
			
			a=pt1.latitude;
			b=pt1.longitude;
			c=pt2.latitude;
			d=pt2.longitude;
			
			totalDistance+=(int) cc.distance(a,b,c,d);
		}
		pt1=candidatePoints.get(0);
		pt2=candidatePoints.get(candidatePoints.size()-1);
		a=pt1.latitude;
		b=pt1.longitude;
		c=pt2.latitude;
		d=pt2.longitude;
		
		// the path wanders around instead of going somewhere
		if ((int) cc.distance(a,b,c,d)<totalDistance/4)
		{
			candidateStart=-1;
			candidatePoints.clear();
			peakAccuracy=-1;
		}
	}
	
	/**
	 * Runs before any place match returns, so collected candidates are not lost. With at least 10
	 * points after trimming, ends more than 40 apart and collection still active, they become a
	 * type -2 pendingStay. Mode is set to 5, all candidate and dwell state is cleared, and the
	 * method returns -2; callers pass that on instead of recording the match.
	 */
	private int confirmStay()
	{
		double a,b,c,d;
		
		if (candidatePoints.size()<10) return 0;
		trimCandidates();
		if (candidateStart>=0)
		{
			int n=candidatePoints.size();
			if (n<10) return 0;
			
			ApiHelper ah=new ApiHelper(null);
			ApiHelper.CoordConverter cc=ah.new CoordConverter();

			a=candidatePoints.get(0).latitude;
			b=candidatePoints.get(0).longitude;
			c=candidatePoints.get(n-1).latitude;
			d=candidatePoints.get(n-1).longitude;
			double distance=cc.distance(a,b,c,d);
			if (distance<=40.0) return 0;
			pendingStay=new StayResult();
			pendingStay.count=candidatePoints.size();		
			pendingStay.lats=new double[pendingStay.count];
			pendingStay.lngs=new double[pendingStay.count];
			pendingStay.source=peakAccuracy;
			for (int i=0; i<pendingStay.count; i++)
			{
				PathPoint pt=candidatePoints.get(i);
				pendingStay.lats[i]=pt.latitude;
				pendingStay.lngs[i]=pt.longitude;
			}				
			pendingStay.duration=300;
			stayStart=-1;
			recentPoints.clear();
			candidateStart=-1;
			candidatePoints.clear();
			peakAccuracy=-1;
			pendingStay.type=-2;
			prevMode=mode;
			mode=5;
			return -2;
		}
		else return 0;
	}

	/**
	 * t is epoch seconds and n the accuracy. checkGps makes the fix a candidate and counts it
	 * toward peakAccuracy. testOnly skips recording the fix, returning 0 on the first match or -2
	 * when nothing matches. Matches are tried in order: 'Y' stays, stays in nearby slots, manual
	 * stays, a long dwell, runs, manual runs. The return is -1 for a dwell stay, -2 for a
	 * confirmed path, else 0.
	 */
	public int processLocation(double la,double lo,boolean fromAuth,int t,int n,boolean checkGps,boolean testOnly)
	{
		PathPoint pt0, pt;
		int i,k,p,q;
		double a,b,c,d,temp1;
		StayPoint sp;
		TimedPoint tp;
		
		ApiHelper ah=new ApiHelper(null);
		ApiHelper.CoordConverter cc=ah.new CoordConverter();
		
		// A pending cell older than 7200 device seconds is dropped before matchCellTower can
		// persist it.
		if (Calendar.getInstance().getTimeInMillis()/1000-lastCellFixTime>7200)
		{
		    pendingCell=null;
		    lastCellFixTime=0;
		}
		
		if (Calendar.getInstance().getTimeInMillis()/1000-startTime>600)
		{
			candidateStart=-1;
			candidatePoints.clear();
			peakAccuracy=-1;
			stayStart=-1;
			recentPoints.clear();
		}
		if (!testOnly) startTime=(int)(Calendar.getInstance().getTimeInMillis()/1000);
		Date today=new Date(t*1000L);
		Date d1=new Date(today.getYear(),today.getMonth(),today.getDate(),0,0,0);
		// p is seconds since local midnight, so minute ranges over 0..1439.
		p=(int) ((t*1000L-d1.getTime())/1000L);
		
		int minute=p/60;
		if (!testOnly)
		{
			addLocation(la,lo,fromAuth,t,checkGps);
			pt0=new PathPoint(la,lo,t);
			recentPoints.add(pt0);
			latitude=la;
			longitude=lo;
			accuracy=n;
		}
		// Both radii are twice the accuracy, clamped: runs to 25..100, stays to 41..100. Example:
		// n=30 gives 60 for both, n=10 gives 25 and 41, n=80 gives 100.
		int runMinDistance=n*2;
		if (runMinDistance<25) runMinDistance=25;
		int stayMinDistance=n*2;
		if (stayMinDistance<41) stayMinDistance=41;
		if (runMinDistance>100) runMinDistance=100;
		if (stayMinDistance>100) stayMinDistance=100;
		
		// Rounds to the nearest 5-minute slot: minute 512 is slot 102, minute 513 is slot 103.
		int slot=minute/5;
		if (minute%5>=3)
			slot++;
		
		if (!testOnly)
		{
			if (stayStart>=0)
			{
				// The radius only ever widens within a dwell, as accuracy worsens. A fix outside
				// it restarts the dwell at this fix with a fresh radius.
				if (n>maxAccuracy)
				{
					maxAccuracy=n;
					stayRadius=stayMinDistance;
				}
				
				//compute distance between la, lo and anchorLatitude, anchorLongitude
				a=la;
				b=lo;
				c=anchorLatitude;
				d=anchorLongitude;
				
				if (cc.distance(a, b, c, d)>stayRadius)
				{
					stayStart=minute;
					recentPoints.clear();
					anchorLatitude=la;
					anchorLongitude=lo;
					maxAccuracy=n;
					stayRadius=stayMinDistance;
				}
			}
			else
			{
				stayStart=minute;
				anchorLatitude=la;
				anchorLongitude=lo;
				maxAccuracy=n;
				stayRadius=stayMinDistance;
			}
			
			if (checkGps && n>peakAccuracy)
				peakAccuracy=n;
		}
		
		// 'Y' stays match at any time of day and set mode 1.
		i=0;
		while (i<stays.size())
		{
			sp=stays.get(i);	
			if (sp.isSleep=='Y' && (cc.distance(sp.latitude,sp.longitude,la,lo)<stayMinDistance))
			{
				if (testOnly) return 0;
				temp1=confirmStay();
				if (temp1<0) return -2;
				
				runStart=minute;
				candidateStart=-1;
				candidatePoints.clear();
				peakAccuracy=-1;
				stop=false;
				stayStart=-1;
				recentPoints.clear();
				prevMode=mode;
				mode=1;
				return 0;
			}
			i++;
		}
		
		// Searches slots within 4 of the current one (20 minutes), capped to 0..295. The scan
		// starts at the first index head found and stops past q, which relies on stays being
		// sorted.
		p=slot-4;
		if (p<0)
			p=0;
		q=slot+4;
		if (q>295)
			q=295;
		
		k=p;
		while (k<=q)
		{
			sp=staysByIndex[k];
			if (sp!=null)
				break;
			else k++;
		}
		if (k<=q)
		{
			int m=stays.indexOf(staysByIndex[k]);

			for (i=m; i<stays.size(); i++)
			{
				sp=stays.get(i);
				
				if (sp.time>q) break;
				
				if ((cc.distance(sp.latitude,sp.longitude,la,lo)<stayMinDistance))
				{
					if (testOnly) return 0;
					temp1=confirmStay();
					if (temp1<0) return -2;
					
					candidateStart=-1;
					stayStart=-1;
					recentPoints.clear();
					candidatePoints.clear();
					peakAccuracy=-1;
					stop=false;
					prevMode=mode;
					mode=2;
					return 0;
				}
			}
		}

		int size2=authStays.size();
		for (i=0; i<size2; i++)
		{
			tp=authStays.get(i);
			if (cc.distance(tp.latitude,tp.longitude,la,lo)<stayMinDistance)
			{
				if (testOnly) return 0;
				temp1=confirmStay();
				if (temp1<0) return -2;
				
				candidateStart=-1;
				peakAccuracy=-1;
				candidatePoints.clear();
				stayStart=-1;
				recentPoints.clear();
				stop=false;
				prevMode=mode;
				mode=2;
				return 0;
			}
		}
		
		// Staying more than 20 minutes inside the radius yields a -1 stay at the densest cluster
		// of the dwell's fixes. Collected candidates are cleared here without going through
		// confirmStay.
		if (!testOnly && stayStart>=0)
		{
			if (minute<stayStart) stayStart=minute;
			int duration=minute-stayStart;
			if (duration>20) //20 minutes
			{
				pt0=getDominantPoint();
				candidateStart=-1;
				stayStart=-1;
				recentPoints.clear();
				candidatePoints.clear();
				peakAccuracy=-1;
				
				pendingStay=new StayResult();
				pendingStay.lats=new double[1];
				pendingStay.lats[0]=pt0.latitude;
				pendingStay.lngs=new double[1];
				pendingStay.lngs[0]=pt0.longitude;
				pendingStay.source=maxAccuracy;
				pendingStay.count=1;
				pendingStay.duration=duration;
				pendingStay.type=-1;
				prevMode=mode;
				mode=4;
				return -1;

			}
		}
		
		// Unlike the stay matches, a run match leaves the dwell and recentPoints untouched, so a
		// dwell keeps growing across run matches.
		size2=runs.size();
		for (i=0; i<size2; i++)
		{
			sp=runs.get(i);
			if (cc.distance(sp.latitude,sp.longitude,la,lo)<runMinDistance)
			{
				if (testOnly) return 0;
				temp1=confirmStay();
				if (temp1<0) return -2;

				candidateStart=-1;
				stop=false;
				candidatePoints.clear();
				peakAccuracy=-1;
				prevMode=mode;
				mode=3;
				return 0;
			}
		}
		
		size2=authRuns.size();
		for (i=0; i<size2; i++)
		{
			tp=authRuns.get(i);
			if (cc.distance(tp.latitude,tp.longitude,la,lo)<runMinDistance)
			{
				if (testOnly) return 0;
				temp1=confirmStay();
				if (temp1<0) return -2;

				candidateStart=-1;
				stop=false;
				candidatePoints.clear();
				peakAccuracy=-1;
				prevMode=mode;
				mode=3;
				return 0;
			}
		}

		if (testOnly) return -2;

		// Collection starts only on a fix that is both manual and a candidate fix.
		if (candidateStart<0 && fromAuth && checkGps)
		{
			candidateStart=minute;
			candidatePoints.add(new PathPoint(la,lo,fromAuth,t));
		}
		
		// lastMoveMinute advances only on moves of more than 100. Earlier minutes after midnight
		// pull it back.
		if (lastMoveMinute>=0)
		{
			if (cc.distance(la,lo,lastLatitude,lastLongitude)>100.0f)
			{
				lastMoveMinute=minute;
				lastLatitude=la;
				lastLongitude=lo;
			}
		}
		else
		{
			lastMoveMinute=minute;
			lastLatitude=la;
			lastLongitude=lo;		
		}

		if (minute<lastMoveMinute) lastMoveMinute=minute;
		
		// stop stays true while the last large move was under 10 minutes ago. Otherwise collection
		// is dropped, since the person has not moved far enough.
		if (minute-lastMoveMinute<10)
		    stop=true;
		else
		{
			stop=false;
	        candidateStart=-1;
	        candidatePoints.clear();
	        peakAccuracy=-1;
		}
		
		int duration;
		if (candidateStart>=0)
		{
			if (minute<candidateStart) candidateStart=minute;
		    duration=minute-candidateStart;
		}
		else duration=0;
		
		int count=candidatePoints.size(); 
		// Collection gets one check, once it has lasted at least 6 minutes. Example: start at
		// minute 600, check at 606 with 12 points whose ends are 150 apart: -2 with duration 360
		// seconds. Fewer points or a failed check discards the collection.
		if (duration>=6)
		{
			if (count>9)
			{
				trimCandidates();
				if (candidateStart<0)
					return 0;
				int size=candidatePoints.size();
				if (size>9)
				{
					a=candidatePoints.get(0).latitude;
					b=candidatePoints.get(0).longitude;
					c=candidatePoints.get(size-1).latitude;
					d=candidatePoints.get(size-1).longitude;
					double distance=cc.distance(a,b,c,d);
					if (distance>40.0)
					{
						pendingStay=new StayResult();
						pendingStay.count=candidatePoints.size();		
						pendingStay.lats=new double[pendingStay.count];
						pendingStay.lngs=new double[pendingStay.count];
						pendingStay.source=peakAccuracy;
						for (p=0; p<pendingStay.count; p++)
						{
							pt=candidatePoints.get(p);
							pendingStay.lats[p]=pt.latitude;
							pendingStay.lngs[p]=pt.longitude;
						}				
						pendingStay.duration=duration*60;
						stayStart=-1;
						recentPoints.clear();
						candidateStart=-1;
						candidatePoints.clear();
						peakAccuracy=-1;
						pendingStay.type=-2;
						prevMode=mode;
						mode=5;
						return -2;
					}
				}
			}
			candidateStart=-1;
			candidatePoints.clear();
			peakAccuracy=-1;
		}
		return 0;
	}
	
	/**
	 * Stores the fix as pendingCell only for non-negative lac and cid and a scan string of at
	 * least 10 characters. The fix then goes to processLocation as a non-manual, non-candidate fix
	 * with acc as accuracy.
	 */
	public int onCellFix(int lac,int cid,int sid,String macAddress,double latitude,double longitude,int utime,int acc)
	{
		fixLongitude=longitude;
		fixLatitude=latitude;
		sourceType=acc;
		this.macAddress=new String(macAddress);
		if (lac>=0 && cid>=0 && macAddress.length()>=10)
		{
			pendingCell=new CellRecord(lac,cid,sid,macAddress,latitude,longitude,acc,utime,utime);
			lastCellFixTime=Calendar.getInstance().getTimeInMillis()/1000;
		}
		
		return processLocation(latitude,longitude,false,utime,acc,false,false);
	}
	
	private class CellRecord{
		public int lac;
		public int cellId;
		public int systemId;
		public String macAddress;
		public double latitude;
		public double longitude;
		public int accuracy;
		public int updateTime;
		public int createTime;
		
		public CellRecord(int lac, int cellId, int systemId, String macAddress,double latitude,double longitude,int accuracy,int updateTime,int createTime)
		{
			this.lac=lac;
			this.cellId=cellId;
			this.systemId=systemId;
			this.macAddress=new String(macAddress);
			this.latitude=latitude;
			this.longitude=longitude;
			this.accuracy=accuracy;
			this.updateTime=updateTime;
			this.createTime=createTime;
		}
	}
	
	private static CellRecord pendingCell=null;
	
	/**
	 * Matches the serving cell (lac, cid, sid from LastLocation) and the scanned entries against
	 * pendingCell and then the stored records. A scanned entry counts when it occurs as a
	 * substring of a record's scan string. The best record is processed when it matches more than
	 * one entry, or when any compared record shows the 'C' marker. Otherwise the method returns 1.
	 */
	public int matchCellTower(ArrayList<String> cellMacs,String asId,int t)
	{
		DbAccess dbAccess;
		CellRecord cr,cr1;
		int i,j,k,matchCount,maxMatched;
		boolean hasGSM;
		int size1;
		double cellLatitude=0, cellLongitude=0; 
		
		size1=cellRecords.size();

		ApiHelper ah=new ApiHelper(appContext);
		ApiHelper.LastLocation ll=ah.new LastLocation();
		
		maxMatched=0;
		cr1=null;
		hasGSM=false;
		
		k=cellMacs.size();
		if (pendingCell!=null)
		{
			cr=pendingCell;
			if (ll.lac==cr.lac && ll.cellId==cr.cellId && (ll.systemId==cr.systemId))
			{
				maxMatched=0;
				for (i=0; i<k; i++)
				{
					String scannedMac=cellMacs.get(i);
					int psearch=cr.macAddress.indexOf(scannedMac);
					if (psearch>=0)
					{
						if (cellMacs.get(i).charAt(0)=='C')
							hasGSM=true;
						else if (psearch>0 && cr.macAddress.charAt(psearch-1)=='C')
							hasGSM=true;
						maxMatched++;
					}
				}
				// A pending cell matching at least 2 entries becomes the best. After more than
				// 1500 seconds it is stored in the table and list and stops competing. Because
				// size1 was taken earlier, this call does not rescan it.
				if (maxMatched>=2)
				{
					cr1=cr;
					cellLatitude=cr.latitude;
					cellLongitude=cr.longitude;
					
					if (Calendar.getInstance().getTimeInMillis()/1000-lastCellFixTime>1500)
					{
						cellRecords.add(pendingCell);
						dbAccess=new DbAccess(appContext);
						dbAccess.open();
						dbAccess.db.execSQL("insert into map_gps(lac,cid,sid,macAddress,latitude,longitude,accuracy,updateTime,createTime) values(?,?,?,?,?,?,?,?,?)",new Object[]{pendingCell.lac,pendingCell.cellId,pendingCell.systemId,pendingCell.macAddress,pendingCell.latitude,pendingCell.longitude,pendingCell.accuracy,pendingCell.updateTime,pendingCell.createTime});
						dbAccess.close();
						
						maxMatched=0;
						cr1=null;
						pendingCell=null;
						lastCellFixTime=0;
						hasGSM=false;
					}
				}
				else
				{
					maxMatched=0;
					cr1=null;
					pendingCell=null;
					lastCellFixTime=0;
					hasGSM=false;			
				}
			}
			else
			{
				pendingCell=null;
				lastCellFixTime=0;
			}
		}
		
		for (i=0; i<size1; i++)
		{
			cr=cellRecords.get(i);
			matchCount=0;
			if (ll.lac==cr.lac && ll.cellId==cr.cellId && (ll.systemId==cr.systemId))
			{						
				matchCount=0;
				for (j=0; j<k; j++)
				{
					String scannedMac=cellMacs.get(j);
					int psearch=cr.macAddress.indexOf(scannedMac);
					if (psearch>=0)
					{
						if (cellMacs.get(j).charAt(0)=='C')
							hasGSM=true;
						else if (psearch>0 && cr.macAddress.charAt(psearch-1)=='C')
							hasGSM=true;
						matchCount++;
					}
				}
				
				// Only a strictly higher count replaces the best, so on a tie the pending cell or
				// the earlier record wins.
				if (matchCount>maxMatched)
				{
					cr1=cr;
					maxMatched=matchCount;
					cellLatitude=cr.latitude;
					cellLongitude=cr.longitude;
				}
			}
		}
		
		if (cr1!=null)
		{
			if (maxMatched>1)
			{
				return processLocation(cellLatitude,cellLongitude,false,t,cr1.accuracy,false,false);
			}
			else if (hasGSM)
			{
				return processLocation(cellLatitude,cellLongitude,false,t,cr1.accuracy,false,false);
			}
			return 1;
		}
		else return 1;
	}
	
	public boolean stop;
	
	/**
	 * Clears candidate and dwell tracking only; learned places, mode and pendingStay stay as they
	 * are.
	 */
	public void resetState()
	{
		candidateStart=-1;
		stayStart=-1;
		recentPoints.clear();
		stayRadius=-1;
		candidatePoints.clear();
		peakAccuracy=-1;
		stop=false;
	}
	
	/**
	 * Lists and the slot index must exist before loadRecentData fills them, and onNewDay needs
	 * both. Its result leaves stop true and pendingStay null.
	 */
	public LocationTracker(Context context,int t)
	{		
		appContext=context;
		startTime=0;
		stayStart=-1;  //minute of the day
		stayRadius=-1;
		anchorLatitude=anchorLongitude=0.0;
		lastMoveMinute=-1;
		lastLongitude=-1.0;
		lastLatitude=-1.0;
		maxAccuracy=0;
		runStart=-1;
		candidateStart=-1;
		peakAccuracy=-1;
		lastFlushTime=-1;
		
		stays=new ArrayList<StayPoint>();
		runs=new ArrayList<StayPoint>();
		authStays=new ArrayList<TimedPoint>();
		authRuns=new ArrayList<TimedPoint>();
		cellRecords=new ArrayList<CellRecord>();
		pathPoints=new ArrayList<PathPoint>();
		candidatePoints=new ArrayList<PathPoint>();
		recentPoints=new ArrayList<PathPoint>();
		staysByIndex=new StayPoint[300];
		
		for (int i=0; i<300; i++)
			staysByIndex[i]=null;
		
		loadRecentData(t);
		pendingStay=null;
		onNewDay(t);
		stop=true;
		
		prevMode=-1;
		stayLongitude=-1;
		stayLatitude=-1;
		fixLatitude=-1;
		fixLongitude=-1;
		macAddress=new String();
	}

	/**
	 * The today table holds the epoch second of the last rollover. A matching local date returns
	 * at once. Otherwise, including on an empty table, the stored day is rebuilt and scored, and
	 * its last point becomes preday_last_state for the next overnight check. The day tables are
	 * cleared, t recorded, stays and runs saved, and cell records over 259200 seconds old removed.
	 */
	public void onNewDay(int t)
	{
		DbAccess dbAccess=new DbAccess(appContext);
		dbAccess.open();
		dbAccess.query("select * from today",null);
		if (dbAccess.moveToNext())
		{
			long tm=dbAccess.getLong("time");
			Date today=new Date(t*1000L);
			Date d2=new Date(tm*1000L);
			// The same date as the stored time means the day is still running, so nothing is
			// rebuilt.
			if (today.getYear()==d2.getYear() && today.getMonth()==d2.getMonth() && today.getDate()==d2.getDate())  //continue current day
			{
				dbAccess.closeCursor();
				dbAccess.close();
			    return;
			}
		}
		dbAccess.close();
			
		buildDaySegments();
		mergeNearbyPoints(5);
		mergeNearbyPoints(10);
		mergeNearbyPoints(20);
		mergeNearbyPoints(40);
		updateStayWeights(t);
		addCellStays();
		updateRuns(t);
		loadAuthRuns();
		markFrequentStays();
		PathPoint pt;
		dbAccess.open();
		dbAccess.execute("delete from preday_last_state",null);
		if (pathPoints.size()>0)
		{
			pt=pathPoints.get(pathPoints.size()-1);
    		dbAccess.db.execSQL("insert into preday_last_state(gettime,latitude,longitude) values(?,?,?)",new Object[]{pt.time,pt.latitude,pt.longitude});
		}
		
		pathPoints.clear();
		lastFlushTime=-1;
		authStays.clear();
		authRuns.clear();
		dbAccess.execute("delete from location_today",null);
		dbAccess.execute("delete from location_authstay",null);
		dbAccess.execute("delete from location_authrun",null);
		
		dbAccess.execute("delete from today",null);
		dbAccess.db.execSQL("insert into today(time) values(?)",new Object[]{t});
		dbAccess.close();	
		saveStays();
		
		int size1=cellRecords.size();
		CellRecord cr;
		for (int i=0; i<size1; i++)
		{
			cr=cellRecords.get(i);
			if (t-cr.createTime>86400*3)
			{
				cellRecords.remove(i);
				i--;
				size1--;
			}
		}
		dbAccess.open();
		dbAccess.db.execSQL("delete from map_gps where createTime<?",new Object[]{t-3*86400});	
		dbAccess.close();
	}

	/**
	 * A manual stay keeps only its first point in memory and is skipped when within 41 of an
	 * existing one. Manual run points are dropped as a batch if any lies within 25 of an existing
	 * one. Both paths then store all n points, so lats and lngs need at least n entries.
	 */
	public void addAuthPoints(double[] lats,double[] lngs,int n,int time,boolean forStay)
	{
		double a,b,c,d;
		int k,i;
		TimedPoint tp1;
		
		ApiHelper ah=new ApiHelper(null);
		ApiHelper.CoordConverter cc=ah.new CoordConverter();
		
		if (forStay)
		{
			k=authStays.size();
			for (i=0; i<k; i++)
			{
				tp1=authStays.get(i);
				
				a=tp1.latitude;
				b=tp1.longitude;
				
				c=lats[0];
				d=lngs[0];					
				if (cc.distance(a,b,c,d)<41.0) return;
			}
			authStays.add(new TimedPoint(lats[0],lngs[0],time));
		}
		else
		{
			k=authRuns.size();
			for (i=0; i<n; i++)
			{
				for (int j=0; j<k; j++)
				{
					tp1=authRuns.get(j);
					
					a=tp1.latitude;
					b=tp1.longitude;
	
					c=lats[i];
					d=lngs[i];					
					if (cc.distance(a,b,c,d)<25.0)
						return;
				}
			}
			for (i=0; i<n; i++)
				authRuns.add(new TimedPoint(lats[i],lngs[i],time));
		}

		DbAccess dbAccess=new DbAccess(appContext);
		dbAccess.open();
		dbAccess.db.beginTransaction();
		for (i=0; i<n; i++)
		{
			if (forStay)
	        	dbAccess.db.execSQL("insert into location_authstay(time,latitude,longitude) values(?,?,?)",new Object[]{time,lats[i],lngs[i]});
			else
	        	dbAccess.db.execSQL("insert into location_authrun(time,latitude,longitude) values(?,?,?)",new Object[]{time,lats[i],lngs[i]});
		}
    	dbAccess.db.setTransactionSuccessful();
    	dbAccess.db.endTransaction();
    	dbAccess.close();
	}

	/**
	 * Uses the device clock, not the fix time. It can return true only while mode differs from
	 * prevMode, after a travelling mode (3 to 5), and at least 100 from the last reported spot.
	 * Example: mode 2 at 14:10 is minute 850, inside 780..930, so it returns true and remembers
	 * the position.
	 */
	public boolean isStayTime()
	{
		boolean b=false;
		
		Calendar c=Calendar.getInstance();

		if (mode!=prevMode)
		{
			ApiHelper ah=new ApiHelper(null);
			ApiHelper.CoordConverter cc=ah.new CoordConverter();
		
			if (stayLatitude>=0 && cc.distance(latitude,longitude, stayLatitude,stayLongitude)<=100) return false;
			
		    int minute=c.get(Calendar.HOUR_OF_DAY)*60+c.get(Calendar.MINUTE);
		    if (mode==1 && prevMode>=3 && prevMode<=5)
		    {
		        if (minute>=11*60 && minute<=13*60)
		        {
		        	stayLatitude=latitude;
		        	stayLongitude=longitude;
		            b=true;
		        }
		        else if (minute>=16*60 && minute<=19*60)
		        {
		        	stayLatitude=latitude;
		        	stayLongitude=longitude;
		            b=true;
		        }
		        else if (minute>=20*60+30 && minute<=23*60)
		        {
		        	stayLatitude=latitude;
		        	stayLongitude=longitude;
		            b=true;
		        }
		    }
		    else if (mode==2 && prevMode>=3 && prevMode<=5)
		    {
		        if (minute>=6*60 && minute<=9*60)
		        {
		        	stayLatitude=latitude;
		        	stayLongitude=longitude;
		            b=true;
		        }
		        else if (minute>=13*60 && minute<=15*60+30)
		        {
		        	stayLatitude=latitude;
		        	stayLongitude=longitude;
		            b=true;
		        }		        
		        else if (minute>=18*60+30 && minute<=20*60)
		        {
		        	stayLatitude=latitude;
		        	stayLongitude=longitude;
		            b=true;
		        }		        
		    }
		}
	    return b;
	}	
}
