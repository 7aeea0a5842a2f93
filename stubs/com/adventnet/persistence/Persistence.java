// Stand-in for the persistence framework's persistence service (com.adventnet.persistence): the DataAccess
// operations as an object.
package com.adventnet.persistence;

import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.UpdateQuery;

public interface Persistence {

	default DataObject get(SelectQuery query) throws DataAccessException {
		return DataAccess.get(query);
	}

	default DataObject get(String tableName, Criteria criteria) throws DataAccessException {
		return DataAccess.get(tableName, criteria);
	}

	default DataObject add(DataObject dataObject) throws DataAccessException {
		return DataAccess.add(dataObject);
	}

	default DataObject update(DataObject dataObject) throws DataAccessException {
		return DataAccess.update(dataObject);
	}

	default int update(UpdateQuery query) throws DataAccessException {
		return DataAccess.update(query);
	}

	default int delete(Criteria criteria) throws DataAccessException {
		return DataAccess.delete(criteria);
	}
}
