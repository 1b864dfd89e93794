/*
 * Carries what is needed to run a geoprocessing task: the input parameters, the names of outputs
 * to fetch afterwards, spatial references, Z/M flags, polling settings, and service and task info.
 * generateRequestParams turns the inputs and environment settings into the request map. validate
 * accepts any non-null input list.
 */
package com.esri.core.tasks.ags.geoprocessing;

import com.esri.core.geometry.SpatialReference;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** This class represents request parameters for executing GP task/tool */
class GPTaskParameters extends GPBasicTaskParameters {

    private static final long serialVersionUID = 1L;
    private List _inputParameters;
    private SpatialReference _outSR;
    private String[] _outputDataParamNames;
    private String[] _outputImageParamNames;
    private SpatialReference _processSR;
    /**
     * Defaults are a status interval of 1000 milliseconds and polling enabled; Z and M are off.
     */
    private long _statusCallbackInterval = 1000l;
    private boolean _pollForCompletion = true;
    private GPServiceInfo _serviceInfo;
    private GPTaskInfo _taskInfo;
    private boolean _returnZ = false;
    private boolean _returnM = false;

    public GPTaskParameters(List<? extends GPParameter> params) {
        setGPInputParameters(params);
    }

    public GPTaskParameters(List<? extends GPParameter> params, String[] outputDataParamNames) {
        setGPInputParameters(params);
        setOutputDataParamNames(outputDataParamNames);
    }

    public GPTaskParameters(List<? extends GPParameter> params, String[] outputDataParamNames, String[] outputImageParamNames) {
    	setGPInputParameters(params);
    	setOutputDataParamNames(outputDataParamNames);
    	setOutputImageParamNames(outputImageParamNames);
    }

    @Override
    public Map generateRequestParams() {
        Map inputParams = new LinkedHashMap();
        for (Iterator i = _inputParameters.iterator(); i.hasNext();) {
            GPParameter param = (GPParameter) i.next();
            // A parameter whose value map cannot be built is printed and left out, while the rest
            // are still added. This loop throws NullPointerException if the list is null, which
            // validate rejects.
            try {
                Map map = param.generateValueParams();
                inputParams.put(param.getParamName(), map);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        if (_outSR != null) {
            // Only the numeric ID is sent, as text; for example, an ID of 4326 becomes "4326".
            inputParams.put("env:outSR", String.valueOf(_outSR.getID()));
        }
        
        if (_processSR != null) {
          inputParams.put("env:processSR", String.valueOf(_processSR.getID()));
        }         
        		
        // Always sent, as "true" or "false", even when left at the false default.
        inputParams.put("returnZ", String.valueOf(isReturnZ()));
        inputParams.put("returnM", String.valueOf(isReturnM()));

        return inputParams;
    }

    public List getGPInputParameters() {
        return _inputParameters;
    }

    public SpatialReference getOutSR() {
        return _outSR;
    }
    
    public String[] getOutputDataParamNames() {
		return _outputDataParamNames;
	}

    public String[] getOutputImageParamNames() {
		return _outputImageParamNames;
	}
    
    public SpatialReference getProcessSR() {
      return _processSR;
    }
    
    /**
     * Package-private; read back by GPTask.getServiceInfo.
     */
    GPServiceInfo getServiceInfo() {
    	return _serviceInfo;
    }

    public long getStatusCallbackInterval() {
        return _statusCallbackInterval;
    }

    GPTaskInfo getTaskInfo() {
    	return _taskInfo;
    }
    
    public boolean isPollForCompletion() {
		return _pollForCompletion;
	}
    
    public boolean isReturnM() {
		return _returnM;
	}
    
    public boolean isReturnZ() {
		return _returnZ;
	}

    /**
     * Takes a raw List, so element types are not checked here. A non-GPParameter element fails
     * with ClassCastException in generateRequestParams, outside its try block.
     */
    public void setGPInputParameters(List params) {
        _inputParameters = params;
    }

    public void setOutSR(SpatialReference outSR) {
        _outSR = outSR;
    }
    
    public void setOutputDataParamNames(String[] paramNames) {
		_outputDataParamNames = paramNames;
	}

    public void setOutputImageParamNames(String[] paramNames) {
		_outputImageParamNames = paramNames;
	}

    public void setPollForCompletion(boolean pollForCompletion) {
		_pollForCompletion = pollForCompletion;
	}
    
    public void setProcessSR(SpatialReference processSR) {
      _processSR = processSR;
    }
    
    public void setReturnM(boolean returnM) {
		_returnM = returnM;
	}

    public void setReturnZ(boolean returnZ) {
		_returnZ = returnZ;
	}

    public void setStatusCallbackInterval(long milliseconds) {
        _statusCallbackInterval = milliseconds;
    }
    
    @Override
    public boolean validate() {
        if (_inputParameters == null) {
            return false;
        }

        return true;
    }
}
