/*
 * Implements the key-value store interface on ZooKeeper through a Curator client taken from the
 * factory on each call. Most operations check whether the node exists first, then create,
 * overwrite, read or delete it. Failures are logged and rethrown as KDException with the path and
 * value, except that an existing node during creation or a vanished node during deletion only logs
 * a warning. The class also keeps two in-memory views of online executor servers, built from the
 * children of the executor path: a per-application map from server to position, and a
 * name-to-index map for one application. A children cache listener clears and rebuilds the
 * per-application map when executors join or leave, or when the connection is restored.
 */
package kd.bos.schedule.zk;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.schedule.api.ExecutorServerInfo;
import kd.bos.zk.ZKFactory;

import org.apache.commons.collections.CollectionUtils;
import org.apache.curator.framework.CuratorFramework;
import org.apache.curator.framework.api.CuratorWatcher;
import org.apache.curator.framework.recipes.cache.PathChildrenCache;
import org.apache.curator.framework.recipes.cache.PathChildrenCacheEvent;
import org.apache.curator.framework.recipes.cache.PathChildrenCacheListener;
import org.apache.zookeeper.CreateMode;
import org.apache.zookeeper.KeeperException;
import org.apache.zookeeper.data.Stat;

public class ZkStore implements ActiveKeyValueStore {

	private static Log log = LogFactory.getLog("kd.bos.schedule.zk.ActiveKeyValueStore");
	// 存放在线执行器服务器, 按应用ID分组
	// 初始化时生成, 监听到执行器相关变化时, 重新生成
	private ConcurrentHashMap<String, ConcurrentHashMap<ExecutorServerInfo, Integer>> appIdExeServerMap = new ConcurrentHashMap<>();
	// 指定应用的执行器服务器
	private TreeMap<String, Integer> exeServerMap = new TreeMap<>();

	/**
	 * Each call returns a new instance with its own empty executor maps, so maps built on one
	 * instance are not visible through another.
	 */
	public static ZkStore create() {
		return new ZkStore();
	}

	@Override
	public CuratorFramework getCuratorFramework() {
		// No client is held in a field; every operation asks the factory for the client of the
		// configured server.
		return ZKFactory.getZKClient(ZkConfig.getZkServer());
	}

	@Override
	public void ensureExisted(String path, String value) {
		log.info("ensureExisted " + ZkConfig.getHosts() + path);
		CuratorFramework cf = getCuratorFramework();
		try {
			// If another client creates the node between this check and create(), create() catches
			// NodeExistsException and logs it, so this method still returns normally.
			Stat stat = cf.checkExists().forPath(path);
			if (stat == null) {
				create(path, value, CreateMode.PERSISTENT);
			}
		} catch (KeeperException.NodeExistsException e1) {
			log.warn(e1);
		} catch (Exception e) {
			log.error(e);
			ErrorCode ec = new ErrorCode("OPERATE_ZOOKEEPER_FAILED", "ensureExisted path:%s -value:%s");
			throw new KDException(e, ec, new Object[] { path, value });
		}
		
	}

	@Override
	public void setData(String path, String value) {
		try {
			// No version is given, so the data is replaced whatever the node's current version. A
			// missing node ends in the generic catch and becomes a KDException.
			getCuratorFramework().setData().forPath(path, value.getBytes(ActiveKeyValueStore.CHARSET));
		} catch (KeeperException.NodeExistsException e1) {
			log.warn(e1);
		} catch (Exception e) {
			log.error(e);
			ErrorCode ec = new ErrorCode("OPERATE_ZOOKEEPER_FAILED", "setData path:%s -value:%s");
			throw new KDException(e, ec, new Object[] { path, value });
		}
	}

	@Override
	public void write(String path, String value) {
		// The choice is made without a watcher. A missing node is created as persistent; an
		// existing one keeps its mode and only has its data replaced.
		Stat stat = this.exists(path);
		if (stat == null) {
			this.create(path, value, CreateMode.PERSISTENT);
		} else {
			this.setData(path, value);
		}
	}

	@Override
	public String create(String path, String value, Object createMode) {
		try {
			// Missing parent nodes are created as well, so writing /a/b/c works when only /a
			// exists. The result is the created path, which for sequential modes includes the
			// appended sequence suffix.
			return getCuratorFramework().create().creatingParentsIfNeeded().withMode((CreateMode) createMode)
					.forPath(path, value != null ? value.getBytes(ActiveKeyValueStore.CHARSET) : null);
		} catch (KeeperException.NodeExistsException e1) {
			log.warn(e1);
		} catch (Exception e) {
			log.error(e);
			ErrorCode ec = new ErrorCode("OPERATE_ZOOKEEPER_FAILED", "create path:%s -value:%s -createMode:%s");
			throw new KDException(e, ec,
					new Object[] { path, value, ((CreateMode) createMode).name() });
		}
		// Reached only after NodeExistsException, so null tells the caller that the node was
		// already there.
		return null;
	}
	
	@Override
	public String create(String path, Object createMode) {
		try {
			// No data argument is passed, so the node gets the client's default payload instead of
			// caller data.
			return getCuratorFramework().create().creatingParentsIfNeeded().withMode((CreateMode) createMode)
					.forPath(path);
		} catch (KeeperException.NodeExistsException e1) {
			log.warn(e1);
		} catch (Exception e) {
			log.error(e);
			ErrorCode ec = new ErrorCode("OPERATE_ZOOKEEPER_FAILED", "create path:%s -createMode:%s");
			throw new KDException(e, ec, new Object[] { path,((CreateMode) createMode).name() });
		}
		return null;
	}

	@Override
	public void write(String path, String value, Object createMode) {
		try {
			CuratorFramework cf = getCuratorFramework();
			// The mode matters only when the node is missing. Both branches wrap their own
			// failures, and the outer catch wraps anything they throw once more.
			Stat stat = cf.checkExists().forPath(path);
			if (stat == null) {
				this.create(path, value, createMode);
			} else {
				this.setData(path, value);
			}
		} catch (Exception e) {
			log.error(e);
			ErrorCode ec = new ErrorCode("OPERATE_ZOOKEEPER_FAILED", "write path:%s -value:%s -createMode:%s");
			throw new KDException(e, ec,
					new Object[] { path, value, ((CreateMode) createMode).name() });
		}

	}

	@Override
	public String read(String path, Object watch) {
		// Null from readByte means the node does not exist. It is passed through as null instead
		// of being decoded.
		byte[] data = this.readByte(path, watch);
		if (data != null) {
			return new String(data, ActiveKeyValueStore.CHARSET);
		} else {
			return null;
		}
	}

	@Override
	public byte[] readByte(String path, Object watch) {
		try {
			CuratorFramework cf = getCuratorFramework();
			// The existence check makes a missing node return null instead of throwing
			// NoNodeException. The watcher is then set only on nodes that exist.
			Stat stat = cf.checkExists().forPath(path);
			if (stat == null) {
				return null;
			}

			return cf.getData().usingWatcher((CuratorWatcher) watch).forPath(path);
		} catch (Exception e) {
			log.error(e);
			ErrorCode ec = new ErrorCode("OPERATE_ZOOKEEPER_FAILED", "readByte path:%s ");
			throw new KDException(e, ec, new Object[] { path });
		}
	}

	@Override
	public void delete(String path) {
		try {
			CuratorFramework cf = getCuratorFramework();
			// The existence check and the delete are separate calls. A node removed in between
			// raises NoNodeException, which is only logged. Deletion is not recursive, so a node
			// with children fails and is rethrown.
			if (cf.checkExists().forPath(path) != null) {
				cf.delete().forPath(path);
			}
		} catch (KeeperException.NoNodeException e1) {
			log.warn(e1);
		} catch (Exception e) {
			log.error(e);
			ErrorCode ec = new ErrorCode("OPERATE_ZOOKEEPER_FAILED", "delete path:%s ");
			throw new KDException(e, ec, new Object[] { path });
		}

	}

	@Override
	public List<String> getChildren(String path) {
		// Delegates with a null watcher, meaning no watch is requested.
		return this.getChildren(path, null);
	}

	@Override
	public List<String> getChildren(String path, Object watch) {
		try {
			return getCuratorFramework().getChildren().usingWatcher((CuratorWatcher) watch)
					.forPath(path);
		} catch (Exception e) {
			log.error(e);
			ErrorCode ec = new ErrorCode("OPERATE_ZOOKEEPER_FAILED", "getChildren path:%s");
			throw new KDException(e, ec, new Object[] { path });
		}
	}

	@Override
	public byte[] getData(String path, Object watch, Object stat) {
		try {
			if (watch != null) {
				return getCuratorFramework().getData().usingWatcher((CuratorWatcher) watch).forPath(path);
			} else {
				return getCuratorFramework().getData().forPath(path);
			}

		} catch (Exception e) {
			log.error(e);
			ErrorCode ec = new ErrorCode("OPERATE_ZOOKEEPER_FAILED", "getData path:%s");
			throw new KDException(e, ec, new Object[] { path });
		}
	}

	@Override 
	public Stat exists(String path) {
		return this.exists(path, null);
	}

	@Override
	public Stat exists(String path, Object watch) {
		try {
			return getCuratorFramework().checkExists().usingWatcher((CuratorWatcher) watch)
					.forPath(path);
		} catch (Exception e) {
			log.error(e);
			ErrorCode ec = new ErrorCode("OPERATE_ZOOKEEPER_FAILED", "exists path:%s");
			throw new KDException(e, ec, new Object[] { path });
		}
	}

	
	
	@Override
	public void initAppIdExeServerMap() {
		// Entries are added to the existing map without clearing it first; the listener clears it
		// before calling. Each server's value is the map size before insertion. For example, A
		// serving {app1, app2} then B serving {app1} gives app1 → {A:0, B:1} and app2 → {A:0}.
		List<ExecutorServerInfo> serverInfoList = queryExecutorServerStatus();
		if (CollectionUtils.isEmpty(serverInfoList)) {
			log.info("executorServer is empty");
			return;
		}

		for (ExecutorServerInfo executorServerInfo : serverInfoList) {
			Set<String> appIds = executorServerInfo.getAppIds();
			for (String appId : appIds) {
				if (appIdExeServerMap.containsKey(appId)) {
					ConcurrentHashMap<ExecutorServerInfo, Integer> executorServerIndex = appIdExeServerMap.get(appId);
					executorServerIndex.put(executorServerInfo, executorServerIndex.size());
				} else {
					ConcurrentHashMap<ExecutorServerInfo, Integer> executorServerIndex = new ConcurrentHashMap<>();
					executorServerIndex.put(executorServerInfo, 0);
					appIdExeServerMap.put(appId, executorServerIndex);
				}
			}
		}

		log.info("appId and executorServer: " + JSON.toJSONString(appIdExeServerMap));
	}

	/**
	 * 按应用重新获取执行器服务器
	 */
	@Override
	public void initAppIdExeServerMap(String appId) {
		// Clearing first means an empty executor list leaves an empty map rather than the previous
		// application's servers.
		exeServerMap.clear();
		List<ExecutorServerInfo> serverInfoList = queryExecutorServerStatus();
		if (CollectionUtils.isEmpty(serverInfoList)) {
			log.info("executorServer is empty");
			return;
		}

		boolean isMasterHost = false;
        String masterHost = "";
        // The master is looked up only in MQ message mode. It is found by matching the master
        // path's data against each server's name; otherwise no server is excluded.
        if("MQ".equalsIgnoreCase(ZkConfig.getMessageMode())) {
        	Stat stat = exists(ZkConfig.getMasterServerPath());
            if (stat != null) {
                masterHost = read(ZkConfig.getMasterServerPath(), null);
            }
		}
        
        // The index counts only included servers, in children-list order. For servers X, M
        // (master), Y that all serve the application, the result is X:0, Y:1. The TreeMap orders
        // keys by name, not by index.
        int index = 0;
        if(serverInfoList != null) {
        	for (int i = 0; i < serverInfoList.size(); i++) {
    			ExecutorServerInfo executorServerInfo = serverInfoList.get(i);
	            Set<String> appIds = executorServerInfo.getAppIds();
	            isMasterHost = StringUtils.isBlank(masterHost) ? false:masterHost.equals(executorServerInfo.getName());
				//master 不参与调度
	    		if(appIds.contains(appId) && !isMasterHost){
	    			exeServerMap.put(executorServerInfo.getName(), index);
	    			index++;
	    		}
    		}
        }
		

		log.info("appId and executorServer: " + appId + "-" + JSON.toJSONString(exeServerMap));
	}
	
	/**
	 * 监听执行器状态
	 */
	public void executorServerStatusListener() {
		try {
			String path = ZkConfig.getExecutorServerPath();
			CuratorFramework client = getCuratorFramework();
			Stat stat = client.checkExists().forPath(path);

			// 如果未创建执行器服务根目录, 就先创建
			if (stat == null) {
				create(path, CreateMode.PERSISTENT);
			}

			// 在zkpath下建立监听
			PathChildrenCache pathChildrenCache = new PathChildrenCache(client, path, true);
			// BUILD_INITIAL_CACHE loads the current children before start returns. The listener is
			// registered only afterwards.
			pathChildrenCache.start(PathChildrenCache.StartMode.BUILD_INITIAL_CACHE);

			PathChildrenCacheListener childrenListener = (CuratorFramework cf, PathChildrenCacheEvent event) -> {
				PathChildrenCacheEvent.Type eventType = event.getType();
				switch (eventType) {
				// The cache is rebuilt because children may have changed while disconnected, and
				// then the map is rebuilt from a fresh query.
				case CONNECTION_RECONNECTED:
					pathChildrenCache.rebuild();
					appIdExeServerMap.clear();
					initAppIdExeServerMap();
					break;
				// Suspended and lost connections empty the map, so no possibly stale executors are
				// offered until a reconnect rebuilds it.
				case CONNECTION_SUSPENDED:
					appIdExeServerMap.clear();
					break;
				case CONNECTION_LOST:
					log.error("Zookeeper Connection lost");
					appIdExeServerMap.clear();
					break;
				// Additions and removals trigger a full rebuild rather than an incremental change.
				// CHILD_UPDATED falls to default, so a change in an executor's data alone does not
				// refresh the map.
				case CHILD_ADDED:
					appIdExeServerMap.clear();
					initAppIdExeServerMap();
					break;
				case CHILD_REMOVED:
					appIdExeServerMap.clear();
					initAppIdExeServerMap();
					break;
				default:
					break;
				}
			};

			pathChildrenCache.getListenable().addListener(childrenListener);
		} catch (Exception e) {
			// Failures are only logged. The caller gets no exception, and no listener may be
			// registered.
			log.error(e);
		}
	}

	@Override
	public void publishBroadcastMsg(String path, String data) {
		// A broadcast is an ordinary write, so the message node is created as persistent or has
		// its data overwritten.
		this.write(path, data);
	}

	private List<ExecutorServerInfo> queryExecutorServerStatus() {
		List<ExecutorServerInfo> serverInfoList = null;

		List<String> exeServerList = getChildren(ZkConfig.getExecutorServerPath());
		if (exeServerList == null || exeServerList.isEmpty()) {
			// Returns null rather than an empty list when there are no children; both callers test
			// the result with CollectionUtils.isEmpty.
			return null;
		}

		serverInfoList = new ArrayList<>();
		for (String exeServerNode : exeServerList) {
			// A first data byte of 1 marks the executor offline, and it is skipped. Nodes with no
			// data are skipped too.
			byte[] data = readByte(ZkConfig.getExecutorServerPath() + "/" + exeServerNode, null);
			// 首字节为 1 的执行器不在线
			if (data != null && data[0] != 1) {
				String dataStr = new String(data, ActiveKeyValueStore.CHARSET);
				// JSON that deserializes to null is dropped, so the list holds only parsed
				// servers.
				ExecutorServerInfo serverInfo = SerializationUtils.fromJsonString(dataStr, ExecutorServerInfo.class);
				if (serverInfo != null) {
					serverInfoList.add(serverInfo);
				}
			}
		}

		return serverInfoList;
	}

	@Override
	public ConcurrentHashMap<String, ConcurrentHashMap<ExecutorServerInfo, Integer>> getAppIdExeServerMap() {
		// Returns the field itself, so callers see later clears and rebuilds done by the listener.
		return appIdExeServerMap;
	}

	@Override
	public TreeMap<String, Integer> getExeServerMap() {
		return exeServerMap;
	}

	@Override
	public void writeChildren(String path, String childKey, String value, Object createMode) {
		// The child path is the parent path and the key joined by "/", written with the given
		// mode.
		this.write(path+"/"+childKey, value, createMode);
	}

	@Override
	public Map<String, String> getChildrenData(String path, Object watch) {
		// Callers always get UnsupportedOperationException from this store.
		throw new UnsupportedOperationException();
	}

	@Override
	public void deleteChildren(String path, String childKey) {
		throw new UnsupportedOperationException();
	}

}
